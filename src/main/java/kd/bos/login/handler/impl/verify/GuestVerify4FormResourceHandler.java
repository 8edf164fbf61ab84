/*
 * Checks whether a guest may open the form named in the request. doMatch stores the form id in a
 * field that doHandle reuses, so matching must run first on the same instance. A true permission
 * result ends with doResponse; otherwise the standard guest visit handling runs.
 */
package kd.bos.login.handler.impl.verify;

import kd.bos.login.handler.GuestManager;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginVerifyHandler;
import kd.bos.login.utils.StringUtils;

/**
 * 判断游客能否访问form资源
 */
public class GuestVerify4FormResourceHandler extends AbstractLoginVerifyHandler {

    private GuestManager guestManager = new GuestManager();

    private String form;

    public GuestVerify4FormResourceHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        if (!context.isGuestUser()) {
            return false;
        }
        // This line is reached only for guests. A null or empty form id leaves the handler
        // unmatched.
        form = guestManager.getFormId(context.getRequestWrapper());
        return StringUtils.isNotEmpty(form);
    }

    @Override
    protected void doHandle() throws Exception {
        boolean result = guestManager.judgeGuestFormPermission(context.getRequestWrapper(), context.getResponseWrapper(), getClientSession(), form);
        if (result) {
            doResponse();
        } else {
            doGuestVisitStandardRC(getClientSession());
        }
    }

}
