// Stand-in for the host platform: hands out clients of the Redis server that a URL names (through Jedis).
package kd.bos.redis;

import redis.clients.jedis.Jedis;

/**
 * URL: "[mode:]host:port[,host:port...][/password]", e.g. "standalone:127.0.0.1:6379"; the client talks to the first
 * host:port. Without host:port, IllegalArgumentException; a server that does not answer fails the first command.
 */
public class RedisFactory {

    public static JedisClient getJedisClient(String url) {
        int slash = url == null ? -1 : url.indexOf('/');
        String[] parts = (slash < 0 ? String.valueOf(url) : url.substring(0, slash)).split(",")[0].split(":");
        if (parts.length < 2 || !parts[parts.length - 1].matches("\\d{1,5}")) {
            throw new IllegalArgumentException("redis url must name host:port: " + url);
        }
        Jedis jedis = new Jedis(parts[parts.length - 2], Integer.parseInt(parts[parts.length - 1]), 3000);
        if (slash >= 0) {
            jedis.auth(url.substring(slash + 1));
        }
        return new JedisClient(jedis);
    }
}
