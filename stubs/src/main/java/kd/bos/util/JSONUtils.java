// Stand-in for the host platform: JSON text to objects and back, handing on to jackson.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class JSONUtils {

    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).build();
    private static final ObjectMapper MAPPER_IGNORE_CASE = JsonMapper.builder()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true).build();

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        return cast(json, clazz, false);
    }

    /** ignoreCase: property names match the bean's without regard to case. */
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreCase) throws IOException {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return (ignoreCase ? MAPPER_IGNORE_CASE : MAPPER).readValue(json, clazz);
    }

    public static String toString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new KDException(e, BosErrorCode.jSONParsing, e.getOriginalMessage());
        }
    }
}
