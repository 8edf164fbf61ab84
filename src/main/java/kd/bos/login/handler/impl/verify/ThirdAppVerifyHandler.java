/*
 * Checks a third-party app request against the current session before login goes ahead. The
 * handler applies only when the third-app service says the request needs it. If the request
 * carries an accountId, it must equal the session's accountId. If the session has a user id, it
 * must equal the "fid" of the third-app user that the service resolves from the request. A
 * mismatch calls doFail with a reason, and a matching user calls doSuccess with the client
 * session.
 */
package kd.bos.login.handler.impl.verify;

import java.util.Map;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginVerifyHandler;
import kd.bos.login.service.apps.ThirdAppsService;
import kd.bos.login.service.apps.impl.ThirdAppsServiceImpl;
import kd.bos.login.utils.LoginUtils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.apache.commons.lang3.StringUtils;

public class ThirdAppVerifyHandler extends AbstractLoginVerifyHandler {

    /**
     * Used twice: doMatch decides whether the handler runs, and validCookieForThirdAuth uses it to
     * look up the third-app user.
     */
    private ThirdAppsService thirdAppsService = new ThirdAppsServiceImpl();

    public ThirdAppVerifyHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        return thirdAppsService.isNeedThirdAppHandle(context.getRequestWrapper());
    }

    @Override
    protected void doHandle() throws Exception {
        validCookieForThirdAuth();
    }

    /**
     * 验证第三方调用
     */
    private void validCookieForThirdAuth() throws Exception {
        String accountIdParameter = context.getRequestWrapper().getParameter("accountId");
        SessionDAO sessionDAO = null;
        // An empty or missing accountId skips the account check, so sessionDAO stays null when it
        // is passed to the user-id lookup below.
        if (StringUtils.isNotEmpty(accountIdParameter)) {
            // 请求的账套与会话中的账套不一致时判定失败
            sessionDAO = SessionDAOFactory.getSessionDAO(getClientSession());
            Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[] {"tenantId", "sandboxId",
                    "language", "userId", "userName", "userOpenId", "orgId", "userType", "yzjAppId", "yzjAppTicket",
                    "accountId", "uid", "loginOrg", "client"});
            if (!accountIdParameter.equals(sessionInfo.get("accountId"))) {
                doFail("request account is change");
                return;
            }
        }

        String oldUserId = LoginUtils.getUserIdFromSession(sessionDAO, getClientSession());
        // With no user id in the session, the method returns without calling doSuccess or doFail.
        if (StringUtils.isNotEmpty(oldUserId)) {
            Map<String, String> userInfo = thirdAppsService.getThirdAppUserInfo(context.getRequestWrapper());
            // A null userInfo counts as the same user. The id compared is the value stored
            // under "fid".
            if ((userInfo != null) && !oldUserId.equals(userInfo.get("fid"))) {
                // The mismatching third-app user is put on the result before failing, so later
                // handling can see who the request belongs to.
                handlerResult.setLoginUser(userInfo);
                doFail("request user is change");
                return;
            }
            // Reached when userInfo is null or its "fid" equals the session user id.
            doSuccess(getClientSession());
        }
    }
}
