/*
 * Reads the per-tenant interval between two verification-code requests and keeps it inside its
 * allowed range.
 */
package kd.bos.login.utils.sms;

import kd.bos.dc.api.model.Account;
import kd.bos.login.utils.SystemPropertyUtils;

/**
 * 验证码（短信、邮件）的发送间隔
 */
public class LoginMessageUtils {

    private static final int DEFAULT_TIMEOUT = 60;

    /**
     * 同一账号两次获取验证码的最短间隔（秒）：租户参数 login_msg_timeout，默认 60，取值 10～3600
     */
    public static int getMsgTimeout(Account account) {
        String tenantId = account == null ? null : account.getTenantId();
        Integer value = SystemPropertyUtils.getInteger(tenantId, "login_msg_timeout", DEFAULT_TIMEOUT);
        // Out-of-range values fall back to the default instead of being clamped: 5 or 7200 give
        // 60, while 10 and 3600 are kept.
        if (value == null || value < 10 || value > 3600) {
            return DEFAULT_TIMEOUT;
        }
        return value;
    }
}
