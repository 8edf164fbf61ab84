/*
 * Matches whatever LoginUtils.isHandledByMCFilter accepts for the request, response and filter
 * chain; once that call returns true, this handler only completes the response with doResponse.
 */
package kd.bos.login.handler.impl.common;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.login.utils.LoginUtils;

/**
 * 账号中心请求
 *
 */
public class MCLoginHandler extends AbstractLoginHandler {
    public MCLoginHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() {
        return LoginUtils.isHandledByMCFilter(context.getRequestWrapper(), context.getResponseWrapper(), context.getFilterChain());
    }

    @Override
    protected void doHandle() throws Exception {
        doResponse();
    }
}
