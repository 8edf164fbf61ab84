/*
 * Names the third-party application kinds, each with the lowercase type string returned by
 * getType; no reverse lookup from a string is defined.
 */
package kd.bos.login.emun;

/**
 * 第三方应用类型
 *
 */
public enum ThirdAppTypeEnum {

    /**
     * 钉钉
     */
    DINGDING("dingding"),

    /**
     * 飞书
     */
    FLYBOOK("flybook"),

    /**
     * 企业微信
     */
    WXQYH("wxqyh"),

    /**
     * WeLink
     */
    WELINK("welink"),

    /**
     * 公有云第三方应用
     */
    YZJ_PUBLIC_APP("yzj_public_app"),

    /**
     * 私有云第三方应用
     */
    YZJ_PRIVATE_APP("yzj_private_app");

    private String type;


    ThirdAppTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
