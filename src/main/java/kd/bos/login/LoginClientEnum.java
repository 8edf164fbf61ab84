/*
 * Maps login client kinds to the strings stored in sessions and folds secondary clients onto their
 * primary one. Lookup accepts either the desc or the constant name, and the level-1 helpers turn
 * NEWAPI into API before a desc is taken.
 */
package kd.bos.login;

/**
 * 登录客户端类型。
 * <p>
 * desc 是写入会话 client 属性的值（如 "web"、"api"）；toString() 保持枚举名（如 "WEB"），
 * 用于缓存键和 clientType 记录。二级客户端（NEWAPI）记在会话里时归并到它的一级客户端（API）。
 */
public enum LoginClientEnum {

    WEB("web", null),
    MOBILE("mobile", null),
    API("api", null),
    WEBSERVICE("webservice", null),
    /**
     * 新版 OpenAPI（/kapi/oauth2/getToken）创建的会话，一级客户端为 API
     */
    NEWAPI("newapi", API),
    CLOUD_DEVELOPER("clouddeveloper", null),
    BATCH("batch", null);

    private final String desc;
    /**
     * Null for primary clients; only NEWAPI sets it.
     */
    private final LoginClientEnum level1;

    LoginClientEnum(String desc, LoginClientEnum level1) {
        this.desc = desc;
        this.level1 = level1;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 按会话里保存的 client 值（desc，忽略大小写）或枚举名找客户端类型，找不到返回 null。
     */
    public static LoginClientEnum getLoginClientByValue(String value) {
        if (value == null) {
            return null;
        }
        // Scans in declaration order and returns the first match. Example: "NewApi" matches NEWAPI
        // through its desc, and "CLOUD_DEVELOPER" matches through the constant name.
        for (LoginClientEnum client : values()) {
            if (client.desc.equalsIgnoreCase(value) || client.name().equalsIgnoreCase(value)) {
                return client;
            }
        }
        return null;
    }

    /**
     * 一级客户端：二级客户端归并到所属的一级客户端，其余原样返回（null 仍为 null）。
     */
    public static LoginClientEnum getClientForLevel1(LoginClientEnum clientEnum) {
        if (clientEnum == null) {
            return null;
        }
        return clientEnum.level1 == null ? clientEnum : clientEnum.level1;
    }

    public static String getClientDescForLevel1(LoginClientEnum clientEnum) {
        LoginClientEnum level1 = getClientForLevel1(clientEnum);
        // Example: NEWAPI gives "api", WEB gives "web", and null gives null.
        return level1 == null ? null : level1.getDesc();
    }
}
