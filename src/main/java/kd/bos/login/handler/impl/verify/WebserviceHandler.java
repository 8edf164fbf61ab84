/*
 * Authenticates web-service calls, except WSDL requests and unless LoginUtils.getIgnoreWS is set,
 * by reading an access token from the request and using it directly as the session id. isMatch
 * gates the handler; doHandle first asks ThirdAPIAPPUtils to touch the app token, fails if it is
 * unavailable or the token is blank, and otherwise succeeds with the token.
 */
package kd.bos.login.handler.impl.verify;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;

import org.apache.commons.lang3.StringUtils;

public class WebserviceHandler extends AbstractLoginHandler {

    public WebserviceHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() {
        return context.isWebService() && !LoginUtils.getIgnoreWS() && !context.isNeedWsdl();
    }

    @Override
    protected void doHandle() throws Exception {
        String session = LoginUtils.getWebServiceAccessToken(context.getRequestWrapper());
        boolean isAvailable = ThirdAPIAPPUtils.touchAppToken(null, null, session);
        if (!isAvailable) {
            doFail("apptoken's not available");
            return;
        }
        if (StringUtils.isBlank(session)) {
            doFail("webservice session's not find");
            return;
        }
        doSuccess(session);
    }

}
