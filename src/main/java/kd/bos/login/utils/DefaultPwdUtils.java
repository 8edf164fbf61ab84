/*
 * Reads a cached initial password from the JVM-local cache and converts any stored value to its
 * string form.
 */
package kd.bos.login.utils;

/**
 * 数据中心级初始密码的本地缓存（键为 accountId + "login_default_pwd"）
 */
public class DefaultPwdUtils {

    /**
     * 缓存中的初始密码，没有时返回 null，由调用方继续按租户参数、平台默认值查找
     */
    public static String getDefaultPwd(String key) {
        Object value = LocalCacheUtils.get(key);
        return value == null ? null : value.toString();
    }
}
