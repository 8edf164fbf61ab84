/*
 * Holds the error code string used for a general system failure.
 */
package kd.bos.login.user;

public class ErrorCodes {
    public static final String SYSTEM_ERROR = "SYS_Error";// 系统异常请重试(0)
}
