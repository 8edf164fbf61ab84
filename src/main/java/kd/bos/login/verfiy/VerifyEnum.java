/*
 * Lists the keys of the parameter map given to each verifier; each constant keeps the name under
 * which its value is looked up.
 */
package kd.bos.login.verfiy;

import kd.bos.login.user.UserKey;

/**
 * 传给校验器的系统参数的键；key 为取值所用的用户信息字段（UserKey），APP_ID 取自请求参数 appNumber。
 */
public enum VerifyEnum {

    DB_DRIVER(UserKey.KEY_DB_DRIVER),
    DB_URL(UserKey.KEY_DB_URL),
    E_ID(UserKey.KEY_USER_EID),
    USER_ID(UserKey.KEY_USER_ID),
    OPEN_ID(UserKey.KEY_USER_OPENID),
    ORGNIZATION_ID(UserKey.KEY_USER_ORGID),
    USER_TYPE(UserKey.KEY_USER_TYPE),
    TRUE_NAME(UserKey.KEY_USER_TRUENAME),
    PHONE(UserKey.KEY_USER_PHONE),
    APP_ID("appNumber");

    /**
     * Serves as a field name in the user-info map, or as a request parameter name for APP_ID.
     */
    private final String key;

    VerifyEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
