// Stand-in for the host platform: reads the system parameters from the embedded H2 database.
package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * App parameters: JSON in t_bas_sysparameter.fdata, by app (t_bas_sysparaconsole.fappid) and org; public parameters:
 * t_host_publicparam (form, key, value); custom parameters: t_host_customparam (key, value).
 */
public final class HostParameters {

    private HostParameters() {
    }

    /** All parameters of an app for an org, the JSON of every matching row merged; empty if none. */
    public static Map<String, Object> appParameters(String appId, Object orgId) {
        String sql = "SELECT p.fdata FROM t_bas_sysparameter p JOIN t_bas_sysparaconsole c ON p.fparamid = c.fid"
                + " WHERE c.fappid = ? AND p.forgid = ?";
        return DB.query(DBRoute.base, sql, new Object[] {appId, orgId}, rs -> {
            Map<String, Object> map = new HashMap<>();
            while (rs.next()) {
                String data = rs.getString(1);
                if (data != null && !data.trim().isEmpty()) {
                    JSON.parseObject(data).forEach(map::putIfAbsent);
                }
            }
            return map;
        });
    }

    /** The custom parameters with the given keys (all of them when no keys are given). */
    public static Map<String, String> customParameters(Set<String> keys) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT fkey, fvalue FROM t_host_customparam";
        if (keys != null && !keys.isEmpty()) {
            sql += " WHERE fkey IN (" + String.join(",", java.util.Collections.nCopies(keys.size(), "?")) + ")";
            params.addAll(keys);
        }
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            Map<String, String> map = new LinkedHashMap<>();
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
            return map;
        });
    }

    /** The public parameters of a parameter form; empty if none. */
    public static Map<String, Object> publicParameters(String formId) {
        return DB.query(DBRoute.base, "SELECT fkey, fvalue FROM t_host_publicparam WHERE fformid = ?",
                new Object[] {formId}, rs -> {
                    Map<String, Object> map = new LinkedHashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                });
    }

    /** One public parameter by key, whatever its form; null if unset. */
    public static Object publicParameter(String key) {
        return DB.query(DBRoute.base, "SELECT fvalue FROM t_host_publicparam WHERE fkey = ? ORDER BY fformid",
                new Object[] {key}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
