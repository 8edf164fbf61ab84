// Stand-in for the host platform: one in-memory cache (with time to live) per application id.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ExpiringMap;

public class AppCache {

    private static final Map<String, IAppCache> caches = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return caches.computeIfAbsent(appId, id -> {
            ExpiringMap<String> values = new ExpiringMap<>();
            return values::put;
        });
    }
}
