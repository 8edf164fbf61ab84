/*
 * Keeps a list of strings per key in the login cache as one JSON object that holds the items and
 * an absolute expiry in milliseconds. Each public method reads the object, rebuilds a mutable
 * list, changes it and writes it back, setting the cache entry's lifetime from the stored expiry.
 * An empty or expired value reads as an empty list, and writing an empty list deletes the key.
 */
package kd.bos.login.util.cache;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.login.CacheLoginData;

/**
 * 缓存中的字符串列表（如某用户各会话的 {sessionId, clientType} 记录）。
 * 列表连同到期时间存成一个 JSON 值，删除元素时保留原到期时间；同一 JVM 内的读改写互斥。
 */
public class CacheLoginUtils {

    private static final String CACHE_TYPE = "login_cache_list";
    private static final String ITEMS = "items";
    private static final String EXPIRE_AT = "expireAt";

    private CacheLoginUtils() {
    }

    /**
     * 取列表，没有时返回空数组。
     */
    public static synchronized String[] getList(String key) {
        return load(key).toArray(new String[0]);
    }

    /**
     * 把 items 追加到列表末尾，超过 maxSize 时丢弃最早的元素；整个列表的有效期重置为 timeout 秒。
     */
    public static synchronized void addList(String key, String[] items, int timeout, int maxSize) {
        List<String> list = load(key);
        for (String item : items) {
            list.add(item);
        }
        // Example: 3 stored items, 2 added and maxSize 4 drop the oldest one. A maxSize of 0 or
        // less keeps everything.
        while (maxSize > 0 && list.size() > maxSize) {
            list.remove(0);
        }
        // The expiry restarts from the current time on every add.
        save(key, list, System.currentTimeMillis() + timeout * 1000L);
    }

    /**
     * 删除第 index 个元素（下标越界时不做任何事），列表的到期时间不变。
     */
    public static synchronized void removeListObject(String key, int index) {
        JSONObject stored = read(key);
        if (stored == null) {
            return;
        }
        List<String> list = toList(stored);
        if (index < 0 || index >= list.size()) {
            return;
        }
        list.remove(index);
        save(key, list, stored.getLongValue(EXPIRE_AT));
    }

    private static JSONObject read(String key) {
        String value = CacheLoginData.getAttribute(CACHE_TYPE, key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        JSONObject stored = JSON.parseObject(value);
        // The stored expiry is checked as well, so a value the cache still holds past expireAt
        // counts as gone.
        if (stored.getLongValue(EXPIRE_AT) <= System.currentTimeMillis()) {
            return null;
        }
        return stored;
    }

    private static List<String> load(String key) {
        JSONObject stored = read(key);
        return stored == null ? new ArrayList<>() : toList(stored);
    }

    private static List<String> toList(JSONObject stored) {
        List<String> list = stored.getJSONArray(ITEMS) == null ? null : stored.getJSONArray(ITEMS).toJavaList(String.class);
        // Returns a fresh ArrayList every time, so callers can add and remove freely.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private static void save(String key, List<String> list, long expireAt) {
        // Rounds the remaining time up to whole seconds: 1500 ms left gives 2 seconds, while 0 ms
        // or less removes the key.
        int seconds = (int) ((expireAt - System.currentTimeMillis() + 999) / 1000);
        if (list.isEmpty() || seconds <= 0) {
            CacheLoginData.remove(CACHE_TYPE, key);
            return;
        }
        JSONObject stored = new JSONObject();
        stored.put(ITEMS, list);
        stored.put(EXPIRE_AT, expireAt);
        CacheLoginData.setAttribute(CACHE_TYPE, key, stored.toJSONString(), seconds);
    }
}
