/*
 * Lists the login API's error cases, each pairing a numeric code string and an English description
 * with the platform ErrorCode that APIKDException passes to its KDException parent.
 */
package kd.bos.login.api;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.LoginErrorCode;

/**
 * 接口异常自定义错误码和错误描述
 *
 */
public enum APIErrorCode {


    ERROR_APPID_OR_APPSECURET("10001", "error appid/appsecuret", LoginErrorCode.loginBizException),
    LOCK_APPID("10002", "lock appid", LoginErrorCode.loginBizException),
    LOCK_APPID_BUT_VALID_PASS("10003", "lock appid but validate pass", LoginErrorCode.loginBizException),
    /**
     * Shares code 10011 with the constant below; the two differ only in the ErrorCode, which here
     * is the parameter error with code 400.
     */
    ERROR_USER_OR_PASSWD("10011", "error user/passwd", APILoginError.API_REQUEST_INVALID_PARAMETERS),    // 兼容接口错误代码
    ERROR_USER_OR_PASSWD_DEPRECATED("10011", "error user/passwd", LoginErrorCode.loginBizException);

    ;

    private String code;
    private String desc;
    private ErrorCode errorCode;

    private APIErrorCode(String code, String desc, ErrorCode errorCode) {
        this.code = code;
        this.desc = desc;
        this.errorCode = errorCode;
    }

    public String getCode() {
        return this.code;
    }

    public String getDesc() {
        return desc;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
