/*
 * Links the current client session to the session named by the vscodeSessionId parameter by
 * storing it there under the pcSessionId attribute. doMatch captures the parameter into a field
 * that doHandle reads, so the two calls must run in that order.
 */
package kd.bos.login.handler.impl.verify;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginVerifyHandler;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 将当前pc会话关联到vscode会话上
 */
public class KingScriptVerifyHandler extends AbstractLoginVerifyHandler {

    private String vscodeSessionId;

    public KingScriptVerifyHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        vscodeSessionId = context.getRequestWrapper().getParameter("vscodeSessionId");
        // Null, empty or whitespace-only values do not match, so no session lookup happens for
        // them.
        return StringUtils.isNotBlank(vscodeSessionId);
    }

    @Override
    protected void doHandle() throws Exception {
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(vscodeSessionId);
        sessionDAO.setAttribute("pcSessionId", getClientSession());
    }
}
