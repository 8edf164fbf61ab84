/*
 * Runs single sign-on for a request. doMatch first runs the AllSSOHandler logout logic, then
 * builds an SSOAuth for doHandle to use. A KDException whose code SSOErrorCode recognises means no
 * match, while any other KDException propagates. doHandle maps the auth result: DONOTHING returns
 * quietly, SET passes the session id to doSuccess, and any other type throws a system error.
 */
package kd.bos.login.handler.impl.auth;

import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginAuthHandler;
import kd.bos.login.sso.ISSOAuth;
import kd.bos.login.sso.SSOAuth;
import kd.bos.login.sso.SSOAuthResult;
import kd.bos.login.sso.SSOErrorCode;
import kd.bos.login.thirdauth.AllSSOHandler;

public class SSOAuthHandler extends AbstractLoginAuthHandler {

    /**
     * Created in doMatch; doHandle relies on it having been set there.
     */
    private ISSOAuth ssoAuth;

    public SSOAuthHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        // Runs before the SSOAuth is built, so it happens even when the handler ends up not
        // matching.
        AllSSOHandler.handleLogoutLogic(context.getRequestWrapper());
        try {
            ssoAuth = new SSOAuth(context.getRequestWrapper(), context.getResponseWrapper());
            return true;
        } catch (KDException e) {
            if (SSOErrorCode.match(e.getErrorCode())) {
                return false;
            } else {
                throw e;
            }
        }
    }

    @Override
    protected void doHandle() throws Exception {
        SSOAuthResult ssoAuthResult = loginSSOInterceptor();
        if (ssoAuthResult.getType() == SSOAuthResult.SSOSessionType.DONOTHING) {
            return;
        }
        if (ssoAuthResult.getType() == SSOAuthResult.SSOSessionType.SET) {
            doSuccess(ssoAuthResult.getSessionId());
            return;
        }
        throw new KDException(LoginErrorCode.systemError);
    }

    private SSOAuthResult loginSSOInterceptor() {
        try {
            return ssoAuth.auth();
        } catch (KDException e) {
            // SSO-specific errors during auth become DONOTHING, so doHandle returns without
            // throwing and without calling doSuccess.
            if (SSOErrorCode.match(e.getErrorCode())) {
                return SSOAuthResult.donothing();
            } else {
                throw e;
            }
        }
    }
}
