/*
 * Forwards static assets without login handling: any .js or .css path, plus the root zhuanqu.html
 * page, unless the context marks the request as a plugin download.
 */
package kd.bos.login.handler.impl.common;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.login.utils.LoginUtils;

/**
 * 静态资源请求
 *
 */
public class StaticResourceHandler extends AbstractLoginHandler {
    public StaticResourceHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() {
        // The suffix test uses the servlet request URI, which excludes the query string; for
        // example, "/app/main.js?v=2" still ends with ".js".
        String path = context.getRequestWrapper().getRequestURI();
        return !context.isDownloadPlugin() && (path.endsWith(".js") || path.endsWith(".css") ||
                LoginUtils.isRootPathPage(context.getRequestWrapper(), new String[]{"zhuanqu.html"}));
    }

    @Override
    protected void doHandle() throws Exception {
        doForward();
    }
}
