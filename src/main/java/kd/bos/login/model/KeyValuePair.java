/*
 * Immutable pair; both parts are set once in the constructor and may be null, since nothing checks
 * them.
 */
package kd.bos.login.model;

/**
 * 参与签名的键值对（KeyValueUtils 按键升序拼成签名原文）。
 */
public class KeyValuePair {

    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
