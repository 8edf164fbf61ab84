// Stand-in for the host platform: a cache local to this JVM, with a time to live and a size limit.
package kd.bos.cache;

public class LocalMemoryCache {

    private final ExpiringMap<Object> values;

    LocalMemoryCache(CacheConfigInfo info) {
        this.values = new ExpiringMap<>(info == null ? 0 : info.getMaxMemSize());
    }

    public Object get(String key) {
        return values.get(key);
    }
}
