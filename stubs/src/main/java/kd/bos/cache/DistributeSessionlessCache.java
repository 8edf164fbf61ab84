// Stand-in for the host platform: a shared cache region of plain keys and hashes (type -> key -> value), in memory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final ExpiringMap<Object> values = new ExpiringMap<>();
    private final ExpiringMap<Map<String, String>> types = new ExpiringMap<>();

    DistributeSessionlessCache() {
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value, timeoutSeconds);
    }

    public Object get(String type, String key) {
        Map<String, String> hash = types.get(type);
        return hash == null ? null : hash.get(key);
    }

    public void put(String type, String key, String value) {
        synchronized (types) {
            Map<String, String> hash = types.get(type);
            if (hash == null) {
                hash = new ConcurrentHashMap<>();
                types.put(type, hash, 0);
            }
            hash.put(key, value);
        }
    }

    /** Nothing is stored under a null key: removing it does nothing. */
    public void remove(String type, String key) {
        Map<String, String> hash = types.get(type);
        if (hash != null && key != null) {
            hash.remove(key);
        }
    }

    public void removeType(String type) {
        types.remove(type);
    }

    /** Sets the time to live of a key or of a whole type. */
    public void expireAfter(String key, int timeoutSeconds) {
        if (!values.expireAfter(key, timeoutSeconds)) {
            types.expireAfter(key, timeoutSeconds);
        }
    }
}
