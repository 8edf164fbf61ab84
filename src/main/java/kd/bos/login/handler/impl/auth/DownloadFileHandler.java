/*
 * Authenticates a file-download request by an encrypted session id carried in the request. doMatch
 * decrypts the id into a field, and doHandle reads that field to either show an invalid-access
 * alert or pass the id to doSuccess.
 */
package kd.bos.login.handler.impl.auth;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginAuthHandler;
import kd.bos.login.utils.HttpUtils;
import kd.bos.session.EncreptSessionUtils;

import org.apache.commons.lang3.StringUtils;

public class DownloadFileHandler extends AbstractLoginAuthHandler {

    /**
     * Set by doMatch and read by doHandle, so doMatch must run first on the same instance.
     */
    private String sessionIdFromDownloadFile;

    public DownloadFileHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    protected boolean doMatch() {
        sessionIdFromDownloadFile = EncreptSessionUtils.decryptSessionId(context.getRequestWrapper());
        return StringUtils.isNotBlank(sessionIdFromDownloadFile);
    }

    @Override
    protected void doHandle() throws Exception {
        // The value "-1" still passes the non-blank check in doMatch, so it is caught here and
        // answered with a localized alert instead of a session.
        if ("-1".equalsIgnoreCase(sessionIdFromDownloadFile)) {
            String sMsg =
                    ResManager.loadKDString("无效的文件访问。", "LoginFilter_0", "bos-login", new Object[0]);
            HttpUtils.webAlert(context.getResponseWrapper(), sMsg);
            doResponse();
            return;
        }
        doSuccess(sessionIdFromDownloadFile);
    }
}
