/*
 * Admits web-service requests as guest visits, but only while LoginUtils.getIgnoreWS is also true.
 */
package kd.bos.login.handler.impl.auth;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginAuthHandler;
import kd.bos.login.utils.LoginUtils;

public class GuestAuth4WebserviceHandler extends AbstractLoginAuthHandler {
    public GuestAuth4WebserviceHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        return context.isWebService() && LoginUtils.getIgnoreWS();
    }

    @Override
    protected void doHandle() throws Exception {
        // The API and WSDL guest handlers pass an empty string, while this one passes null to
        // doGuestVisit.
        doGuestVisit(null);
    }
}
