/*
 * Holds the login API's constants: string result codes written into responses, plus ErrorCode
 * instances whose %s template takes the whole message.
 */
package kd.bos.login.api;

import kd.bos.exception.ErrorCode;

/**
 * API登录错误，返回错误类型和错误代码
 *
 */
public final class APILoginError {

    /**
     * Written as error_code in a successful ticket response.
     */
    public final static String APILOGIN_ERR_NOERROR = "0"; // 登录成功

    public final static String APILOGINERR_REQUEST_LACKPARA = "1"; // 请求参数不完整

    /**
     * Code 400 with a bare %s template, so the message argument becomes the full text; the ticket
     * handler uses it for expired tickets.
     */
    public final static ErrorCode API_REQUEST_INVALID_PARAMETERS = new ErrorCode("400", "%s"); // 请求参数不合法

    public final static ErrorCode UNKOWN_ERROR = new ErrorCode("UNKNOW_ERROR", "%s");// 未知异常

    // 获取用户信息失败
    public final static String APILOGINERR_REQUEST_PARAFORMAT = "2";

    // 鉴权通过但是从内置云获取用户信息失败
    public final static String APILOGINERR_YTXZ_INTERNAL = "3";

    // 鉴权通过但是用户租户信息没有引入
    public final static String APILOGINERR_YTXZ_TRANSFER = "4";

    // 鉴权通过但存在云之家未注册问题
    public final static String APILOGINERR_YUNZHIJIA_NOWG = "5";

    // 鉴权通过但是从云之家获取不到用户信息
    public final static String APILOGINERR_TENANT_NOUSERINFO = "6";

    // 鉴权通过但是创建ERP SESSION失败
    public final static String APILOGINERR_ERPSESSION_NOSESSION = "7";

    // 未知异常
    public final static String APILOGINERR_UNKOWN = "8";

    
    public final static ErrorCode API_INVALID_TOKEN = new ErrorCode("401", "%s");// 请求token异常
}
