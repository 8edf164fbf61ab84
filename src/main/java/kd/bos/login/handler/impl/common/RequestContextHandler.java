/*
 * Matches every request and sets up per-request state. The ApiRequestContext thread-local is first
 * initialised from the wrapped request and response, and then LoginUtils.handleGenernal runs on
 * the same pair. It calls neither doForward nor doResponse, so it sends no response of its own.
 */
package kd.bos.login.handler.impl.common;

import kd.bos.api.ApiRequestContext;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.login.utils.LoginUtils;

/**
 * request上下文处理 即初始化rc
 *
 */
public class RequestContextHandler extends AbstractLoginHandler {
    public RequestContextHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() {
        return true;
    }

    @Override
    protected void doHandle() throws Exception {
        ApiRequestContext.initThreadLocal(context.getRequestWrapper(), context.getResponseWrapper());
        LoginUtils.handleGenernal(context.getRequestWrapper(), context.getResponseWrapper());
    }
}
