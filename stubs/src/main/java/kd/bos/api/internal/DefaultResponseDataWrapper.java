// Stand-in for the host platform: the JSON envelope of open-API answers.
package kd.bos.api.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * Success: {"status":true,"errorCode":"0","message":"","data":...};
 * error: {"status":false,"errorCode":code,"message":message,"data":null}.
 */
public class DefaultResponseDataWrapper {

    public String wrapSuccess(Object data) {
        return envelope(true, "0", "", data);
    }

    public String wrapError(String errorCode, String errorMessage) {
        return envelope(false, errorCode, errorMessage, null);
    }

    private static String envelope(boolean status, String errorCode, String message, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("status", status);
        map.put("errorCode", errorCode);
        map.put("message", message);
        map.put("data", data);
        return JSON.toJSONString(map, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue);
    }
}
