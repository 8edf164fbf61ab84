/*
 * Forwards requests that must work without a login, chosen by URI substrings: anything under
 * "/auth/", the login, token, logout, upgrade and language APIs, the multi-center login page, the
 * privacy-policy document and the no-code access-token call.
 */
package kd.bos.login.handler.impl.common;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;

/**
 * 免登请求白名单
 *
 */
public class WhiteListResourceHandler extends AbstractLoginHandler {
    public WhiteListResourceHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() {
        String requestURI = context.getRequestURI();
        // Each test is a substring check anywhere in the URI; the "/kws/loginService" entry
        // applies only when the context says no WSDL is needed.
        return requestURI.contains("/auth/") ||
                requestURI.contains("/api/login.do") ||
                requestURI.contains("/api/getAppToken.do") ||
                requestURI.contains("/api/logout.do") ||
                requestURI.contains("/api/upgradeLogin.do") ||
                requestURI.contains("/api/tripsi/") ||
                requestURI.contains("login-mc.html") ||
                (requestURI.contains("/kws/loginService") && !context.isNeedWsdl()) ||
                requestURI.contains("/api/login/getUserLanguage.do") ||
                requestURI.contains("/privacyPolicy/document.html") ||
                requestURI.contains("/nocode/getAccessToken.do");
    }

    @Override
    protected void doHandle() throws Exception {
        doForward();
    }
}
