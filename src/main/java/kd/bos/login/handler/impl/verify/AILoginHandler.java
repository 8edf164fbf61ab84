/*
 * Handles face-based AI login. It redirects to the dynamic form page for the request's formId
 * parameter and then calls doResponse.
 */
package kd.bos.login.handler.impl.verify;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginVerifyHandler;
import kd.bos.login.utils.SecurityUtils;

/**
 * AI刷脸登录，重定向到请求中指定的表单
 */
public class AILoginHandler extends AbstractLoginVerifyHandler {

    public AILoginHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        // The match ignores case, so "face" and "FACE" both match. Because the literal is the
        // receiver, a null AI login type gives false instead of throwing.
        return "face".equalsIgnoreCase(context.getAiLoginType());
    }

    @Override
    protected void doHandle() throws Exception {
        // The parameter is HTML-encoded before it is placed into the redirect fragment built on
        // the next line.
        String formId = SecurityUtils.htmlEncode(context.getRequestWrapper().getParameter("formId"));
        context.getResponseWrapper().sendRedirect(String.format("index.html#/dform?formId=%s", formId));
        doResponse();
    }

}
