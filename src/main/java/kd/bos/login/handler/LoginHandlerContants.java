/*
 * Shared string constants for the login handlers: parameter and header names, result keys, AI
 * login types and the resource group name used for localized text.
 */
package kd.bos.login.handler;

/**
 * Description: 常量类
 */
public class LoginHandlerContants {

    public static final String ACCOUNT_ID = "accountId";

    public static final String HCODE_TICKET = "ticket";

    public static final String QING_LAPP_ENTRANCE_DO = "/qing/lappEntrance.do";

    /**
     * REDIRECT and KEY_REQUEST_REDIRECT have the same value; LoginHandlerContext uses REDIRECT as
     * a request parameter name.
     */
    public static final String REDIRECT = "redirect";

    public static final String BOS_LOGIN = "bos-login";

    public static final String SUCCESS = "success";

    public static final String ERROR_CODE = "error_code";

    public static final String ERROR_DESC = "error_desc";

    public static final String AJAX_HEADER = "ajax";

    public static final String XML_HTTP_REQUEST = "XMLHttpRequest";

    public static final String AI_LOGIN_TYPE_FACE = "face";

    public static final String AI_LOGIN_TYPE_ACCOPUNT = "account";

    public static final String AI_LOGIN_TYPE_VOICE = "voice";
    public static final String KEY_REQUEST_REDIRECT = "redirect";

    /**
     * Default parameter name for the access token when the tenant sets no user_access_token_name
     * property; LoginHandlerContext also reads it as a fallback header name.
     */
    public static final String GLOBAL_COOKIE_ACCESS_TOKEN_KEY = "access_token";

}
