// Stand-in for the host platform: the cache of one application.
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, String value, int timeoutSeconds);

    /** The value under key, null once it expired (read by the host's own clients of the cache). */
    String get(String key);
}
