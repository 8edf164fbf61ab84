/*
 * Names the login page settings (policy link and its display, background, logo, tab icon and text,
 * welcome message, account type text) by string keys, and resolves a key back to its constant.
 */
package kd.bos.login.emun;

import kd.bos.login.utils.StringUtils;

/**
 * @description 登录页配置相关
 */

public enum LoginConfigEnum {


    /**
     * 安全协议链接
     */
    POLICY_LINK("policylink"),
    /**
     * 展示安全协议
     */
    SHOW_POLICY("showpolicy"),

    /**
     * 登录页背景图
     */
    BG_IMG("bgimg"),

    /**
     * 登录页logo
     */
    LOGO_IMG("logoimg"),

    /**
     * 登录页tab图标
     */
    TAB_IMG("tabimg"),

    /**
     * 登录页tab文案
     */
    TAB_WORD("tabword"),

    /**
     * 登录页欢迎语
     */
    WELCOME_MSG("welcomemsg"),

    /**
     * 账号类型文字描述
     */
    ACCOUNT_TYPE_DESC("accounttypedesc");

    private String key;

    LoginConfigEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * The match is exact and case-sensitive. Null is returned when the key fails the isNotEmpty
     * check or matches nothing, e.g. "bgimg" gives BG_IMG but "BgImg" gives null.
     */
    public static LoginConfigEnum getLoginConfigByKey(String key) {
        if (StringUtils.isNotEmpty(key)) {
            for (LoginConfigEnum loginConfigEnum : LoginConfigEnum.values()) {
                if (loginConfigEnum.getKey().equals(key)) {
                    return loginConfigEnum;
                }
            }
        }
        return null;
    }

}
