package kd.bos.login.emun;

/**
 * 登录返回给页面的提示类型（errorcode）。
 * 同一组的其他码由 LoginAction 直接写出：305 密码即将过期，307 绑定失败，310 不允许多端同时登录。
 */
public enum TipTypeEnum {

    /**
     * 需要签署服务协议或隐私政策
     */
    SIGNPRIVACY("309");

    private final String code;

    TipTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
