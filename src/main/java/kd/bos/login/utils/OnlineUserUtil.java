/*
 * Records and clears online sessions in the shared login cache under one attribute group, with the
 * entry lifetime set by the caller's timeout.
 */
package kd.bos.login.utils;

import java.util.Map;

import kd.bos.login.CacheLoginData;

/**
 * 在线用户登记：会话 id -> 客户端类型，随会话超时失效
 */
public class OnlineUserUtil {

    private static final String ONLINE_USER = "onlineUser";

    public static void login(String sessionId, String clientType, int timeout) {
        // Without a session id there is no key, so nothing is recorded.
        if (StringUtils.isEmpty(sessionId)) {
            return;
        }
        // A null client type is stored as an empty string.
        CacheLoginData.setAttribute(ONLINE_USER, sessionId, clientType == null ? "" : clientType, timeout);
    }

    public static void logout(String sessionId) {
        if (StringUtils.isNotEmpty(sessionId)) {
            CacheLoginData.remove(ONLINE_USER, sessionId);
        }
    }

    /**
     * @param attributes 会话属性，取其中的 sessionId
     */
    public static void logout(Map<String, String> attributes) {
        if (attributes != null) {
            // Reads the "sessionId" entry; a missing entry is null and is ignored by
            // logout(String).
            logout(attributes.get("sessionId"));
        }
    }
}
