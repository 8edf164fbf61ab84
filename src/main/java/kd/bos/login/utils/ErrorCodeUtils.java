/*
 * Supplies localized error messages from the bos-login resources for database failures and the
 * daily SMS limit. It also gives the separator placed between a message and its detail, and a
 * factory for system-error exceptions.
 */
package kd.bos.login.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;

/**
 * 常用错误提示
 */
public class ErrorCodeUtils {

    private static final String BOS_LOGIN = "bos-login";

    public static String getDBGetError() {
        return ResManager.loadKDString("获取数据库连接信息失败。", "ErrorCodeUtils_0", BOS_LOGIN, new Object[0]);
    }

    public static String getDBIntralError() {
        return ResManager.loadKDString("数据库内部错误。", "ErrorCodeUtils_1", BOS_LOGIN, new Object[0]);
    }

    /**
     * 提示语与明细之间的分隔符，与 LoginUtils.SPLIT_SIGN 相同
     */
    public static String getSlipSignerror() {
        return LoginUtils.SPLIT_SIGN;
    }

    public static String getSMSOverTimesError() {
        return ResManager.loadKDString("今日短信发送次数已达上限，请明天再试。", "ErrorCodeUtils_2", BOS_LOGIN, new Object[0]);
    }

    /**
     * Wraps the given message under the login system-error code; the exception is returned to the
     * caller, not thrown.
     */
    public static KDException getSystemKDException(String message) {
        return new KDException(LoginErrorCode.systemError, message);
    }
}
