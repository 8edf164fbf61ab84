/*
 * Converts objects to JSON and parses JSON into a given class with Jackson. It uses one shared
 * mapper that fails on unknown properties and another that ignores them. Serialization errors
 * become KDExceptions, while parse errors propagate as IOException.
 */
package kd.bos.login.utils;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * JSON 序列化与反序列化（Jackson）
 */
public class JSONUtils {

    private static final ObjectMapper STRICT = new ObjectMapper();

    private static final ObjectMapper LENIENT = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toString(Object obj) {
        try {
            return STRICT.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new KDException(e, BosErrorCode.jSONParsing, e.getMessage());
        }
    }

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        return cast(json, clazz, false);
    }

    /**
     * @param ignoreUnknown 为 true 时忽略目标类型中没有的字段（第三方接口返回的多余字段）
     */
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
        // Blank input yields null instead of a parse error.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        // Both mappers are shared static instances that are fully configured at class load.
        return (ignoreUnknown ? LENIENT : STRICT).readValue(json, clazz);
    }
}
