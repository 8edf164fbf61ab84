/*
 * Keeps short-lived login data in one shared distributed cache region, addressed by a type string
 * plus a key. Each single value is stored as an expiry timestamp, a colon and the text, and
 * getAttribute checks expiry on read and evicts an expired entry then. Map-valued data is stored
 * as fastjson text on top of the same single-value calls. The getType4 helpers build the type
 * strings that keep different callers' data apart.
 */
package kd.bos.login;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 登录过程中的临时数据，存于分布式缓存的 "login_data" 区，按类型（type）与键（key）存放：
 * 单值可带有效期（秒，0 或负数为不过期），有效期逐键计算（到期时间记在值的前面，读到过期值时删除）；
 * 整个 Map 或者存在类型下（setAttributes(type, map) / getCache），或者存在类型与键下（setAttributes(type, key, map, 秒) / getAttributes）。
 */
public class CacheLoginData {
    /**
     * One cache instance is shared by every static method; the two true flags are passed to the HA
     * policy as given.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("login_data", new DistributeCacheHAPolicy(true, true));
    /** setAttributes(type, map) 的整个 Map 存在类型下的这个键里 */
    private static final String MAP_KEY = "";
    /**
     * Splits the expiry prefix from the value. Only the first occurrence is used on read, so the
     * value itself may contain colons.
     */
    private static final char SEPARATOR = ':';

    public static String getAttribute(String type, String key) {
        String stored = (String) cache.get(type, key);
        if (stored == null) {
            return null;
        }
        // Example: the stored text "0:a:b" gives index 1, expireAt 0 and the value "a:b".
        int index = stored.indexOf(SEPARATOR);
        long expireAt = Long.parseLong(stored.substring(0, index));
        // An expiry of zero means no timeout. Otherwise an expired entry is removed here, so later
        // reads find nothing.
        if (expireAt > 0 && expireAt <= System.currentTimeMillis()) {
            cache.remove(type, key);
            return null;
        }
        return stored.substring(index + 1);
    }

    public static void setAttribute(String type, String key, String value) {
        setAttribute(type, key, value, 0);
    }

    /** value 为 null 时删除该键。 */
    public static void setAttribute(String type, String key, String value, int timeoutSeconds) {
        if (value == null) {
            remove(type, key);
            return;
        }
        // Example: a 300-second timeout at time T stores T+300000. A zero or negative timeout
        // stores 0, which reads back as never expiring. The 1000L keeps the multiplication in
        // long.
        long expireAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
        cache.put(type, key, expireAt + String.valueOf(SEPARATOR) + value);
    }

    public static void remove(String type, String key) {
        cache.remove(type, key);
    }

    /** 删除类型下的全部数据。 */
    public static void remove(String type) {
        cache.removeType(type);
    }

    /** 把 map 的各项并入类型下的 Map（不过期）。 */
    public static void setAttributes(String type, Map<String, String> map) {
        // Read-merge-write: keys in map replace same-named keys already stored, other stored keys
        // stay, and the merged map is written back without a timeout.
        Map<String, String> merged = getCache(type);
        merged.putAll(map);
        setAttribute(type, MAP_KEY, JSON.toJSONString(merged));
    }

    /** 类型下的 Map，没有时为空 Map。 */
    public static Map<String, String> getCache(String type) {
        Map<String, String> map = getAttributes(type, MAP_KEY);
        // Returns a fresh mutable map when nothing is stored, so setAttributes can putAll into it
        // directly.
        return map == null ? new HashMap<>(8) : map;
    }

    public static void setAttributes(String type, String key, Map<String, String> map, int timeoutSeconds) {
        setAttribute(type, key, JSON.toJSONString(map), timeoutSeconds);
    }

    /** 没有或已过期时为 null。 */
    public static Map<String, String> getAttributes(String type, String key) {
        String json = getAttribute(type, key);
        // Parses into a HashMap with string values; an absent or expired entry returns null before
        // any parsing.
        return json == null ? null : JSON.parseObject(json, new TypeReference<HashMap<String, String>>() {});
    }

    /** AI（人脸、声纹）登录的令牌仍有回调写入的登录数据。 */
    public static boolean isEffectiveToken(String token) {
        // Only the map stored by setAttributes(type, map) counts; entries set under other keys of
        // the same type don't make the token effective.
        return !getCache(getType4AILogin(token)).isEmpty();
    }

    public static String getType4AILogin(String token) {
        return "aiLogin_" + token;
    }

    /** 云之家公有云扫码登录，按二维码令牌。 */
    public static String getType4YzjQR(String token) {
        return "yzjQR_" + token;
    }

    /** 云之家专有云扫码登录的令牌。 */
    public static String getType4YzjpcdQR() {
        return "yzjpcdQR";
    }

    /** 账套的云之家工作圈 eid 与密钥。 */
    public static String getType4YzjEKey(String accountId) {
        return "yzjEKey_" + accountId;
    }

    /** 用户的云之家即时通讯组件密钥。 */
    public static String getType4UserImsdkKeyData(String tenantId, String userId) {
        return "imsdkKey_" + tenantId + "_" + userId;
    }

    /** 即时通讯会话组：租户、当前用户、组成员、业务键与是否指定群主共同确定一个组。 */
    public static String getType4ImsdkGroup(String tenantId, String userId, String groupKey, String businessKey, Boolean assignGroupOwner) {
        // A null Boolean is concatenated as "null", so null, true and false give three distinct
        // types.
        return "imsdkGroup_" + tenantId + "_" + userId + "_" + groupKey + "_" + businessKey + "_" + assignGroupOwner;
    }

    /** 云之家用户加入的工作圈列表，按云之家 uid。 */
    public static String getType4YzjUserTenantList(String uid) {
        return "yzjUserTenants_" + uid;
    }
}
