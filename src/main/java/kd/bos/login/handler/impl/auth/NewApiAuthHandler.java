/*
 * Forwards every request whose real URL starts with the OAuth2 prefix, without authenticating it
 * in this handler.
 */
package kd.bos.login.handler.impl.auth;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;

/**
 * Web登录授权相关
 */
public class NewApiAuthHandler extends AbstractLoginHandler {
    private static final String KAPI_OAUTH_URL = "/kapi/oauth2/";

    public NewApiAuthHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() {
        // oauth2 请求直接转发
        return context.getRealUrl().startsWith(KAPI_OAUTH_URL);
    }

    @Override
    protected void doHandle() throws Exception {
        doForward();
    }
}
