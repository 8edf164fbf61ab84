/*
 * Thin key-value facade that stores every entry under one fixed cache type through CacheLoginData,
 * so expiry and removal follow that class's rules.
 */
package kd.bos.login.cache;

import java.util.concurrent.TimeUnit;

import kd.bos.login.CacheLoginData;

/**
 * 登录模块的键值缓存，放在分布式缓存的同一个类型下（由 CacheLoginData 存取），
 * 所以不同实例（如生成授权码的服务和换取用户信息的接口）看到的是同一份数据。
 */
public class LoginCacheService {

    private static final String CACHE_TYPE = "login_cache_service";

    public String get(String key) {
        return CacheLoginData.getAttribute(CACHE_TYPE, key);
    }

    /**
     * @param timeout 过期时间，单位秒
     */
    public void put(String key, String value, int timeout) {
        CacheLoginData.setAttribute(CACHE_TYPE, key, value, timeout);
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        // Truncates to whole seconds with a floor of 1, e.g. 500 milliseconds becomes 1 second.
        // Without the floor the value would be 0, which CacheLoginData treats as no expiry.
        put(key, value, (int) Math.max(1L, unit.toSeconds(timeout)));
    }

    public void remove(String key) {
        CacheLoginData.remove(CACHE_TYPE, key);
    }
}
