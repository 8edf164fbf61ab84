package kd.bos.login.sso;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of the session single sign-on. Callers treat each of them as "no SSO here" and go on
 * with the standard login instead of failing.
 */
public class SSOErrorCode {

    /** No SSO plugin is set for the tenant (property svc_login_session_sso_plugin). */
    public static final ErrorCode notConfigured = new ErrorCode("bos.sso.notConfigured",
            ResManager.loadKDString("未配置单点登录插件。", "SSOErrorCode_0", "bos-login", new Object[0]));

    /** The configured plugin class cannot be loaded as a ThirdSSOAuthHandler. */
    public static final ErrorCode pluginUnavailable = new ErrorCode("bos.sso.pluginUnavailable",
            ResManager.loadKDString("单点登录插件不可用：%s", "SSOErrorCode_1", "bos-login", new Object[0]));

    private static final ErrorCode[] ALL = {notConfigured, pluginUnavailable};

    private SSOErrorCode() {
    }

    public static boolean match(ErrorCode errorCode) {
        if (errorCode == null || errorCode.getCode() == null) {
            return false;
        }
        for (ErrorCode code : ALL) {
            if (code.getCode().equals(errorCode.getCode())) {
                return true;
            }
        }
        return false;
    }
}
