// Stand-in for the host platform: the in-memory store behind the caches, entries with a time to live.
package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe; a ttl of 0 or less keeps the entry until it is removed. With a size limit the oldest entry goes first.
 */
public class ExpiringMap<V> {

    private final Map<String, Entry<V>> entries = new LinkedHashMap<>();
    private final int maxSize;

    public ExpiringMap() {
        this(0);
    }

    public ExpiringMap(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized V get(String key) {
        Entry<V> e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (e.expired()) {
            entries.remove(key);
            return null;
        }
        return e.value;
    }

    public synchronized void put(String key, V value, int ttlSeconds) {
        entries.remove(key);
        entries.put(key, new Entry<>(value, ttlSeconds));
        if (maxSize > 0 && entries.size() > maxSize) {
            entries.values().removeIf(Entry::expired);
            Iterator<String> it = entries.keySet().iterator();
            while (entries.size() > maxSize && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    /** Gives an existing entry a new time to live; false if there is none. */
    public synchronized boolean expireAfter(String key, int ttlSeconds) {
        V value = get(key);
        if (value == null) {
            return false;
        }
        entries.put(key, new Entry<>(value, ttlSeconds));
        return true;
    }

    public synchronized V remove(String key) {
        Entry<V> e = entries.remove(key);
        return e == null || e.expired() ? null : e.value;
    }

    private static final class Entry<V> {
        final V value;
        final long expireAt;

        Entry(V value, int ttlSeconds) {
            this.value = value;
            this.expireAt = ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000L : Long.MAX_VALUE;
        }

        boolean expired() {
            return System.currentTimeMillis() >= expireAt;
        }
    }
}
