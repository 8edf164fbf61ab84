// Stand-in for the host platform: short-lived shared attributes (type + key -> value) with a time to live.
package kd.bos.cache;

public class CacheData {

    private static final ExpiringMap<String> attributes = new ExpiringMap<>();

    public static String getAttribute(String type, String key) {
        return attributes.get(type + '\u0000' + key);
    }

    public static void setAttribute(String type, String key, String value, int timeoutSeconds) {
        attributes.put(type + '\u0000' + key, value, timeoutSeconds);
    }
}
