package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

/**
 * 登录模块公共常量
 */
public class Constants {

    /** 登录页提交的用户名参数 */
    public static final String LOGIN_USER_KEY = "user";

    /** 登录页提交的密码参数 */
    public static final String LOGIN_PASSWORD_KEY = "password";

    /** 标志值"否"（如 fenable、success 字段的 "0"） */
    public static final String NO = "0";

    /**
     * Web 页面异常：过滤器捕获后输出错误页面而不是 API 的 JSON，消息即参数本身
     */
    public static final ErrorCode KD_WEB_EXCEPTION = new ErrorCode("bos.login.webException", "%s");
}
