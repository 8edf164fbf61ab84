/*
 * Names the user property that a login result carries, which chooses the field used to find the
 * system user. Parsing ignores case and surrounding spaces.
 */
package kd.bos.login.thirdauth;

/**
 * 标识用户所用的属性，决定按哪个字段查找系统用户。常量名即存入缓存的文本（toString/valueOf）。
 */
public enum UserProperType {
    Unknown,
    UserId,
    UserName,
    Mobile,
    Email,
    WorkerNumber,
    YunzhijiaUId;

    /**
     * 按名称（不区分大小写）取类型；空或无法识别时返回 null，由调用方报参数错误。
     */
    public static UserProperType getUserProperTypeByString(String type) {
        if (type == null) {
            return null;
        }
        // After trimming, " mobile " resolves to Mobile. An empty or all-blank string matches no
        // constant and gives null.
        String name = type.trim();
        for (UserProperType value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
