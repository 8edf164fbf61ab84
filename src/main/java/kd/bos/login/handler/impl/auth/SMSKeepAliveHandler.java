/*
 * Authenticates a request that arrives through an SMS message link, but only when
 * LoginUtils.isSupportedKDEMessage is true. doMatch decrypts the message-login session id into a
 * field. doHandle rejects the value -1 with a localized alert; for any other value it copies that
 * session onto the response and then passes the id to doSuccess.
 */
package kd.bos.login.handler.impl.auth;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginAuthHandler;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 短信授权
 */
public class SMSKeepAliveHandler extends AbstractLoginAuthHandler {

    /**
     * Written by doMatch and read by doHandle; it stays null when the support check returns false
     * first.
     */
    private String sessionIdFromSMS;

    public SMSKeepAliveHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    protected boolean doMatch() {
        // Checked before decryption, so nothing is decrypted while message support is off.
        if (!LoginUtils.isSupportedKDEMessage()) {
            return false;
        }

        sessionIdFromSMS = EncreptSessionUtils.decryptMessageLoginSessionId(context.getRequestWrapper());
        return StringUtils.isNotBlank(sessionIdFromSMS);
    }

    @Override
    protected void doHandle() throws Exception {
        if ("-1".equalsIgnoreCase(sessionIdFromSMS)) {
            String sMsg =
                    ResManager.loadKDString("无效的短信访问。", "LoginFilter_1", "bos-login", new Object[0]);
            HttpUtils.webAlert(context.getResponseWrapper(), sMsg);
            doResponse();
            return;
        }
        // This repeats the blank check from doMatch, so after a match it holds for every value
        // except -1, which has already returned above.
        if (StringUtils.isNotBlank(sessionIdFromSMS)) {
            // copySession runs before doSuccess, the same order WebofficeKeepAliveHandler uses.
            SessionManager.copySession(context.getRequestWrapper(), context.getResponseWrapper(), sessionIdFromSMS);
            doSuccess(sessionIdFromSMS);
        }
    }
}
