// Stand-in for the host platform: a Redis client, handing each command to a Jedis connection.
package kd.bos.redis;

import redis.clients.jedis.Jedis;

public class JedisClient {

    private final Jedis jedis;

    JedisClient(Jedis jedis) {
        this.jedis = jedis;
    }

    public void set(String key, String value) {
        jedis.set(key, value);
    }

    public void del(String key) {
        jedis.del(key);
    }

    public void close() {
        jedis.close();
    }
}
