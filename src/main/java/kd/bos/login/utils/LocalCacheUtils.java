/*
 * Wraps a JVM-local Guava cache that holds at most 10000 entries, each expiring 10 minutes after
 * it is written. Every operation ignores a null key, and putting a null value removes the key
 * instead, because Guava rejects null values.
 */
package kd.bos.login.utils;

import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * 本 JVM 内的缓存，条目写入 10 分钟后失效
 */
public class LocalCacheUtils {

    private static final Cache<String, Object> CACHE = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES).maximumSize(10000).build();

    public static Object get(String key) {
        return key == null ? null : CACHE.getIfPresent(key);
    }

    /**
     * 写入 null 等同于删除
     */
    public static void put(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            CACHE.invalidate(key);
        } else {
            CACHE.put(key, value);
        }
    }

    public static void remove(String key) {
        if (key != null) {
            CACHE.invalidate(key);
        }
    }
}
