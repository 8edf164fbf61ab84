/*
 * Each constant keeps the stored name it maps from; fromTypeName scans all values in declaration
 * order and returns the first case-insensitive match.
 */
package kd.bos.login.service.dto;

/**
 * 会话的应用类型（会话属性 apptype，大写保存，如 "DD"、"MOBILE"）。
 */
public enum AppType {

    /** 钉钉 */
    DD("DD"),
    /** 移动端浏览器 */
    MOBILE("MOBILE"),
    /** 飞书 */
    FEISHU("FEISHU"),
    /** 企业微信 */
    WXQYH("WXQYH"),
    /** 企业微信小程序 */
    WXQYHXCX("WXQYHXCX"),
    /** 云之家轻应用 */
    YZJ("YZJ"),
    /** 云之家 API 登录 */
    YZJAPI("YZJAPI"),
    /** PLM 客户端 */
    KD_PLM("KD-PLM");

    private final String typeName;

    AppType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * 按保存的类型名（忽略大小写）取应用类型；为空或未知时返回 null。
     */
    public static AppType fromTypeName(String typeName) {
        if (typeName == null) {
            return null;
        }
        for (AppType type : values()) {
            // KD_PLM is stored as "KD-PLM", so "kd-plm" matches while "KD_PLM" gives null; an
            // empty string matches no constant and also gives null.
            if (type.typeName.equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return null;
    }
}
