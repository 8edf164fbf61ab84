// Stand-in for the host platform: one in-memory cache (with time to live) per application id.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ExpiringMap;

public class AppCache {

    private static final Map<String, IAppCache> caches = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return caches.computeIfAbsent(appId, id -> new IAppCache() {
            private final ExpiringMap<String> values = new ExpiringMap<>();

            @Override
            public void put(String key, String value, int timeoutSeconds) {
                values.put(key, value, timeoutSeconds);
            }

            @Override
            public String get(String key) {
                return values.get(key);
            }
        });
    }
}
