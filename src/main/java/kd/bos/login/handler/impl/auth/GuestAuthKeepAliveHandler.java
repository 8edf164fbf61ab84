/*
 * Logs in a browser request whose userId parameter is Guest as the guest user. It then either
 * answers after a form permission check or falls back to a guest visit with the new session id.
 * doMatch first rules out requests flagged isAPI, isDo or isNeedWsdl, then any guest API request,
 * so it never matches what GuestAuth4APIHandler or GuestAuth4WSDLHandler match.
 */
package kd.bos.login.handler.impl.auth;

import kd.bos.login.handler.GuestManager;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginAuthHandler;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StringUtils;

/**
 * 游客授权
 */
public class GuestAuthKeepAliveHandler extends AbstractLoginAuthHandler {

    /**
     * One GuestManager per handler; doHandle uses it to find the requested form id and check guest
     * permission on that form.
     */
    private GuestManager guestManager = new GuestManager();

    public GuestAuthKeepAliveHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        // 过滤普通API、服务例外、webservice api
        if (context.isAPI() || context.isDo() || context.isNeedWsdl()) {
            return false;
        }
        String userId = LoginUtils.getParamerter(context.getRequestWrapper(), "userId");
        // 仅匹配游客用户
        if (!"Guest".equalsIgnoreCase(userId)) {
            return  false;
        }
        boolean isGuestAPI = LoginUtils.isAPIByGuestUser(context.getRequestWrapper(), context.getResponseWrapper(), null, null);
        return !isGuestAPI;
    }

    @Override
    protected void doHandle() throws Exception {
        // The guest login runs before the form lookup because the permission check needs the
        // resulting session id.
        String sessionId = LoginUtils.loginByGuestUser(context.getRequestWrapper(), context.getResponseWrapper());
        String form = guestManager.getFormId(context.getRequestWrapper());
        if(StringUtils.isNotEmpty(form)){
            boolean result = guestManager.judgeGuestFormPermission(context.getRequestWrapper(), context.getResponseWrapper(), sessionId, form);
            // A true result ends handling through doResponse; an empty form id or a false result
            // both fall through to doGuestVisit with the same session id.
            if (result){
                //游客登录和访问都已经成功
                doResponse();
                return;
            }
        }
        doGuestVisit(sessionId);
    }
}
