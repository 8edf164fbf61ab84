// Stand-in for the host platform: a Redis client over an in-memory key space.
package kd.bos.redis;

import java.util.Map;

public class JedisClient {

    private final Map<String, String> space;
    private volatile boolean closed;

    JedisClient(Map<String, String> space) {
        this.space = space;
    }

    public void set(String key, String value) {
        open();
        space.put(key, value);
    }

    public void del(String key) {
        open();
        space.remove(key);
    }

    public void close() {
        closed = true;
    }

    private void open() {
        if (closed) {
            throw new IllegalStateException("client is closed");
        }
    }
}
