package kd.bos.login.thirdauth.app;

/**
 * 第三方应用免登返回的用户标识类型，决定按哪个字段查找系统用户。
 */
public enum UserType {
    /** 系统用户 id */
    USER_ID,
    /** 用户名 */
    USER_NAME,
    /** 手机号 */
    MOBILE_PHONE,
    /** 邮箱 */
    EMAIL,
    /** 工号 */
    WORKER_NUMBER,
    /** 云之家 openid */
    OPEN_ID,
    /** 云之家用户 uid */
    YZJUID,
    /** 通行证 uid */
    UID
}
