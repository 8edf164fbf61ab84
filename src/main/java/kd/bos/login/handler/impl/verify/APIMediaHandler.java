/*
 * Sends media resource requests to MediaHandler. Matching itself runs the handler against the
 * request, response, filter chain and client session; a match leads only to doResponse.
 */
package kd.bos.login.handler.impl.verify;

import java.io.IOException;

import javax.servlet.ServletException;

import kd.bos.login.filter.MediaHandler;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;

/**
 * 媒体资源请求交由MediaHandler处理
 */
public class APIMediaHandler extends AbstractLoginHandler {

    public APIMediaHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() throws IOException, ServletException {
        // MediaHandler.executeHandler is invoked during matching, so whatever it does happens
        // before doHandle. Its boolean result decides the match.
        return MediaHandler.executeHandler(context.getRequestWrapper(), context.getResponseWrapper(), context.getFilterChain(), getClientSession());
    }

    @Override
    protected void doHandle() throws Exception {
        doResponse();
    }
}
