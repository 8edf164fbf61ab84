// Stand-in for the host platform: hands out clients of the in-memory Redis stand-in, one key space per URL.
package kd.bos.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The URL must name at least one host:port (e.g. "standalone:127.0.0.1:6379"), else IllegalArgumentException. */
public class RedisFactory {

    private static final Map<String, Map<String, String>> SPACES = new ConcurrentHashMap<>();

    public static JedisClient getJedisClient(String url) {
        if (url == null || !url.matches(".*[\\w.\\-]+:\\d{1,5}.*")) {
            throw new IllegalArgumentException("redis url must name host:port: " + url);
        }
        return new JedisClient(SPACES.computeIfAbsent(url, k -> new ConcurrentHashMap<>()));
    }
}
