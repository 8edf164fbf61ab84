/*
 * Serves the login pages directly: a request for the root "login.html" or "login-mobile.html" is
 * answered with the page markup LoginUtils builds for that request, and doResponse then ends
 * handling.
 */
package kd.bos.login.handler.impl.common;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.login.utils.LoginUtils;

/**
 * 登陆页请求
 *
 */
public class LoginPageResourceHandler extends AbstractLoginHandler {
    public LoginPageResourceHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() {
        // isRootLoginPage must hold as well, so the page name alone does not match.
        return LoginUtils.isRootLoginPage(context.getRequestWrapper()) && (context.getRequestURI().contains("login.html") || context.getRequestURI().contains("login-mobile.html"));
    }

    @Override
    protected void doHandle() throws Exception {
        // The checks are separate because "login-mobile.html" does not contain "login.html", so a
        // mobile request does not also get the desktop page.
        if (context.getRequestURI().contains("login.html")) {
            LoginUtils.outputString(context.getResponseWrapper(), LoginUtils.getLoginPage(context.getRequestWrapper()));
        }
        if (context.getRequestURI().contains("login-mobile.html")) {
            LoginUtils.outputString(context.getResponseWrapper(), LoginUtils.getLoginMobilePage(context.getRequestWrapper()));
        }
        doResponse();
    }
}
