/*
 * Rejects requests that use a no-code share session but do not name the share. isMatch needs a
 * valid client session that carries the cached nocode_share attribute, a URI outside "/share/",
 * and no noCodeShareId in either the header or a parameter. doHandle then calls doFail.
 */
package kd.bos.login.handler.impl.common;

import kd.bos.login.CacheLoginData;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * nocode shareSession 共有处理
 *
 */
public class CodelessShareSessionHandler extends AbstractLoginHandler {
    public CodelessShareSessionHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    /**
     * 匹配nocode分享session情况：
     * 非分享请求地址、且匹配到nocode分享session，需要校验noCodeShareId
     */
    @Override
    public boolean isMatch() {
        // Requests under "/share/", the path that CodelessShareResourceHandler matches on, are
        // excluded here.
        if (!validClientSession() || context.getRequestURI().contains("/share/")) {
            return false;
        }
        String shareIdCache = CacheLoginData.getAttribute("nocode_share", getClientSession());
        return shareIdCache != null && checkNoCodeShare();
    }

    @Override
    protected void doHandle() throws Exception {
        doFail();
    }

    /**
     * 校验nocode share session登录合法性
     *
     * @return true: 不合法
     */
    private boolean checkNoCodeShare() {
        // The header is read first, and the parameter only when the header is blank; the result is
        // true (invalid) only if both are blank.
        String noCodeShareId = context.getRequestWrapper().getHeader("noCodeShareId");
        if (StringUtils.isBlank(noCodeShareId)) {
            noCodeShareId = context.getRequestWrapper().getParameter("noCodeShareId");
        }
        return StringUtils.isBlank(noCodeShareId);
    }

}
