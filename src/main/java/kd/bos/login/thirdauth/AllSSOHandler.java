/*
 * Ends the local session named by the KD cookie when a request carries ssoLogout=true (compared
 * without regard to case), so a later SSO attempt cannot reuse it. Requests without the flag, or
 * without a cookie value, return at once.
 */
package kd.bos.login.thirdauth;

import javax.servlet.http.HttpServletRequest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.session.SessionManager;
import kd.bos.util.StringUtils;

/**
 * 各单点登录入口共用的登出处理：统一认证中心登出后，把浏览器带着 ssoLogout=true 送回本系统，
 * 这里在尝试单点登录之前结束 cookie 中的本地会话，避免沿用已在认证中心登出的会话。
 */
public class AllSSOHandler {

    private static Log logger = LogFactory.getLog(AllSSOHandler.class);

    private static final String SSO_LOGOUT_PARAM = "ssoLogout";

    public static void handleLogoutLogic(HttpServletRequest request) {
        if (request == null || !"true".equalsIgnoreCase(request.getParameter(SSO_LOGOUT_PARAM))) {
            return;
        }
        String sessionId = LoginUtils.getKDCookieValue(request);
        if (StringUtils.isEmpty(sessionId)) {
            return;
        }
        try {
            SessionManager.removeSession(sessionId);
            logger.info("sso logout: local session removed.");
        } catch (Exception e) {
            // A removal failure is only logged, so the login flow that called this method goes on
            // either way.
            logger.error("sso logout: removing local session failed", e);
        }
    }
}
