/*
 * Creates a session for requests that ThirdAppsService says need third-party app handling. On a
 * match, doMatch also sets the redirect parameter "thirdApp" on handlerResult. doHandle then asks
 * the service for a session id for the login user already held in handlerResult.
 */
package kd.bos.login.handler.impl.auth;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginAuthHandler;
import kd.bos.login.service.apps.ThirdAppsService;
import kd.bos.login.service.apps.impl.ThirdAppsServiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * Web登录授权相关
 */
public class ThirdAppAuthHandler extends AbstractLoginAuthHandler {

    private ThirdAppsService thirdAppsService = new ThirdAppsServiceImpl();

    public ThirdAppAuthHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    protected boolean doMatch() {
        boolean needThirdAppHandle = thirdAppsService.isNeedThirdAppHandle(context.getRequestWrapper());
        if (needThirdAppHandle) {
            // Set during matching, so the marker is on handlerResult even before doHandle runs.
            handlerResult.setRedirectParams("thirdApp");
        }
        return needThirdAppHandle;
    }

    @Override
    protected void doHandle() throws Exception {
        tryCreateSession();
    }

    private void tryCreateSession() throws Exception {
        String thirdSessionId = thirdAppsService.getThirdSessionId(context.getRequestWrapper(), context.getResponseWrapper(), handlerResult.getLoginUser());
        // An empty or null id ends doHandle without calling doSuccess.
        if (StringUtils.isNotEmpty(thirdSessionId)) {
            doSuccess(thirdSessionId);
        }
    }
}
