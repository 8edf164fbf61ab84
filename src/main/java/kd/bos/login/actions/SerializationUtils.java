/*
 * Wraps fastjson for the action classes: plain serialization, plus a list parse that returns an
 * empty list when the input can't be read as a JSON array.
 */
package kd.bos.login.actions;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 动作类使用的 JSON 序列化工具（fastjson）。
 */
public class SerializationUtils {

    private static Log logger = LogFactory.getLog(SerializationUtils.class);

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * 把 JSON 数组文本转成列表；文本不是 JSON 数组时返回空列表，由调用方按原文本处理。
     */
    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        Object parsed;
        try {
            // Parse errors surface as runtime exceptions; they are logged with the input text and
            // mapped to an empty list.
            parsed = JSON.parse(json);
        } catch (RuntimeException e) {
            logger.info("not a json array: " + json);
            return Collections.emptyList();
        }
        // Valid JSON of another shape, such as an object or a number, also yields an empty list,
        // but without a log line.
        if (!(parsed instanceof JSONArray)) {
            return Collections.emptyList();
        }
        // fastjson converts each element to clazz.
        return ((JSONArray) parsed).toJavaList(clazz);
    }
}
