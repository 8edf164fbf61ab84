/*
 * Builds the tenant-data JSON for management-center initialisation and keeps a shared map of
 * configuration overrides. Both getTenantData overloads fill an ordered tenant object, add a
 * one-element instance list from instanceList, and pass it to wrap, which puts it in a one-element
 * array and serialises it. The management-center overload passes no cluster URLs and sets no
 * data-center id or plugin. putReplaceItem writes to a static thread-safe map, and getReplaceMap
 * hands out snapshots of it.
 */
package kd.bos.login.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 管理中心初始化：租户数据（mc.tenant.&lt;租户&gt;.data）的生成与常用配置的覆盖项
 */
public class MCUtils {

    /** 租户数据中系统库实例的路由标识 */
    private static final String ROUTE_KEY_SYS = "sys";

    /**
     * Shared by all callers for the life of the class; a repeated key replaces the earlier value.
     */
    private static final Map<String, String> REPLACE_MAP = new ConcurrentHashMap<>();

    /**
     * 管理中心租户的数据：只有系统库实例，没有数据中心
     */
    public static String getTenantData(String dbType, int dbType4Login, String ip, int port, String user,
            String encryptedPassword, String instance) {
        // The ordered JSONObject keeps insertion order, so keys serialise in the order they are
        // put.
        JSONObject tenant = new JSONObject(true);
        tenant.put("mcdbtype", dbType);
        tenant.put("instancelist", instanceList(dbType4Login, null, ip, port, user, encryptedPassword, instance));
        return wrap(tenant);
    }

    /**
     * 业务租户的数据：系统库实例、数据中心 id 及单点登录插件
     *
     * @param urls 集群地址 ip:port[,ip:port]，单机时与 ip、port 相同
     */
    public static String getTenantData(String dbType, int dbType4Login, String urls, String ip, int port, String user,
            String encryptedPassword, String instance, long accountId, String ssoPlugin) {
        JSONObject tenant = new JSONObject(true);
        tenant.put("mcdbtype", dbType);
        // The id is stored as a string, e.g. 123 becomes "123".
        tenant.put("datacenterid", String.valueOf(accountId));
        // When ssoPlugin is null or empty, the key is left out entirely rather than written as
        // empty.
        if (StringUtils.isNotEmpty(ssoPlugin)) {
            tenant.put("ssoplugin", ssoPlugin);
        }
        tenant.put("instancelist", instanceList(dbType4Login, urls, ip, port, user, encryptedPassword, instance));
        return wrap(tenant);
    }

    /**
     * Port and login db type are written as strings, e.g. 3306 becomes "3306"; dburls appears only
     * for a non-empty urls value, so the null from the management-center overload never adds it.
     */
    private static JSONArray instanceList(int dbType4Login, String urls, String ip, int port, String user,
            String encryptedPassword, String instance) {
        JSONObject ins = new JSONObject(true);
        ins.put("routekey", ROUTE_KEY_SYS);
        ins.put("dbtype", String.valueOf(dbType4Login));
        ins.put("dbip", ip);
        ins.put("dbport", String.valueOf(port));
        if (StringUtils.isNotEmpty(urls)) {
            ins.put("dburls", urls);
        }
        ins.put("dbuser", user);
        ins.put("dbpassword", encryptedPassword);
        ins.put("dbinsatnce", instance);
        JSONArray list = new JSONArray();
        list.add(ins);
        return list;
    }

    /**
     * Output shape: [{"mcdbtype":…,…,"instancelist":[{"routekey":"sys",…}]}].
     */
    private static String wrap(JSONObject tenant) {
        JSONArray data = new JSONArray();
        data.add(tenant);
        return data.toJSONString();
    }

    /**
     * ConcurrentHashMap rejects a null key or value with NullPointerException.
     */
    public static void putReplaceItem(String key, String value) {
        REPLACE_MAP.put(key, value);
    }

    /**
     * 已登记的配置覆盖项（副本）
     */
    public static Map<String, String> getReplaceMap() {
        return new java.util.HashMap<>(REPLACE_MAP);
    }
}
