/*
 * Authenticates a request carrying an encrypted online-edit token by reusing the session whose id
 * is decrypted from that token. doMatch stores the id in a field that doHandle then reads, so
 * doMatch must run first.
 */
package kd.bos.login.handler.impl.auth;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginAuthHandler;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用在线编辑授权
 */
public class WebofficeKeepAliveHandler extends AbstractLoginAuthHandler {

    /**
     * Holds the id taken from the online-edit token.
     */
    private String sessionIdFromToken;

    public WebofficeKeepAliveHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    protected boolean doMatch() {
        // 匹配已登陆并跳转的第三方在线编辑服务
        sessionIdFromToken = EncreptSessionUtils.decryptTokenSessionId(context.getRequestWrapper());
        // A null or blank decrypted id means no match.
        return StringUtils.isNotBlank(sessionIdFromToken);
    }

    @Override
    protected void doHandle() throws Exception {
        // Copies the token's session onto this request and response before reporting success with
        // the same id.
        SessionManager.copySession(context.getRequestWrapper(), context.getResponseWrapper(), sessionIdFromToken);
        doSuccess(sessionIdFromToken);
    }
}
