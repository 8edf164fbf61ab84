/*
 * Maps the login page's scantype value to a QR-scan channel by an exact, case-sensitive match.
 * Null or unknown values give null, which isExist turns into false.
 */
package kd.bos.login.thirdauth.app.qrcode;

/**
 * 扫码登录渠道，value 为登录页传入的 scantype 参数值。
 */
public enum ScanEnum {
    /** 企业微信扫码 */
    WEIXIN_WORK("weixin_work"),
    /** 云之家扫码 */
    CLOUD_HUB("cloud_hub");

    private final String value;

    ScanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * scantype 是否为已知的扫码渠道（区分大小写）。
     */
    public static boolean isExist(String type) {
        return getScanEnmuByType(type) != null;
    }

    /**
     * 按 scantype 取渠道，未知或为空时返回 null。
     */
    public static ScanEnum getScanEnmuByType(String type) {
        if (type == null) {
            return null;
        }
        for (ScanEnum scanEnum : values()) {
            // Matches the value, not the constant name: "weixin_work" matches, while "WEIXIN_WORK"
            // and "Weixin_Work" do not.
            if (scanEnum.value.equals(type)) {
                return scanEnum;
            }
        }
        return null;
    }
}
