/*
 * Builds a key-sorted k=v&k=v string from key-value pairs to sign. Example: b=2, a=1 gives
 * a=1&b=2. Keys use natural string order, so a null key throws during the sort.
 */
package kd.bos.login.utils;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.login.model.KeyValuePair;

public class KeyValueUtils {

    /**
     * 按键升序拼成 k1=v1&k2=v2，作为签名原文；null 值按空串
     */
    public static String arrayAscToString(List<KeyValuePair> list) {
        return list.stream()
                .sorted(Comparator.comparing(KeyValuePair::getKey))
                .map(kv -> kv.getKey() + "=" + (kv.getValue() == null ? "" : kv.getValue()))
                .collect(Collectors.joining("&"));
    }
}
