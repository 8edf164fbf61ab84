/*
 * Static helpers that prepare MC setup data in two stores: a relational database reached through
 * Database.update/query, and ZooKeeper. On the SQL side, it writes the single connection row and
 * its URL entries, reads and writes self-config key/value pairs, and updates common-config values.
 * SQL text is built with String.format, and every string literal passes through escapeSql. On the
 * ZooKeeper side, every path starts from the root derived from the configUrl system property plus
 * Instance.getClusterName(). Init tokens live under the runtime node, and getZKCache, setZKCache
 * and removeZKCache share one Base64-encoded JSON node there whose name comes from KEY_CACHE_CONF.
 */
package kd.bos.login.mc.service;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.emun.MCDBType;
import kd.bos.login.mc.model.Database;
import kd.bos.login.utils.MCUtils;
import kd.bos.login.utils.ZKUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.zookeeper.CreateMode;

public class MCService {
    public static final int ACCOUNT_ID_LENGTH = 19;

    public static final long CONNECTION_ID_DEFAULT = 1L;

    public static final String PG_INSTANCE_DEFAULT = "postgres";

    private static final String KEY_CACHE_CONF = "mc.init.cache";

    private static final Log LOGGER = LogFactory.getLog(MCService.class);

    /**
     * Forwards the database's type, addresses, credentials and instance to MCUtils.getTenantData.
     * accountId must be numeric, or Long.parseLong throws NumberFormatException before anything is
     * built.
     */
    public static String getDBZKValue(Database db, String accountId, String ssoPlugin){
        MCDBType mcDbType = db.getType();
        return MCUtils.getTenantData(mcDbType.getType(), mcDbType.getType4Login(), db.getOriginUrls(),
                db.getHost(), db.getPort(),
                db.getUsername(), db.getEncryptedPassword(),
                db.getInstance(), Long.parseLong(accountId), ssoPlugin);
    }

    /**
     * Registers fixed override values through MCUtils.putReplaceItem; every value, including ports
     * and booleans, is passed as a string.
     */
    public static void setReplaceConfigs(){
        // 关闭工作流功能
        MCUtils.putReplaceItem("workflow.engine.start", "false");
        // 关闭全文检索功能
        MCUtils.putReplaceItem("fulltext.enable", "false");
        // 关闭xdb
        MCUtils.putReplaceItem("xdb.enable", "false");
        // 设置dubbo端口
        MCUtils.putReplaceItem("dubbo.protocol.port", "21880");
        // 开启登录会话终端限制
        MCUtils.putReplaceItem("login.session.terminalLimit", "true");
        // 需要配置附件参数
        MCUtils.putReplaceItem("attachmentServer.ip", "127.0.0.1");
        MCUtils.putReplaceItem("attachmentServer.httpport", "8100");
        // MC类型为ZK
        MCUtils.putReplaceItem("mc.type", "ZK");
    }

    /**
     * Upserts the connection row with FID = CONNECTION_ID_DEFAULT by trying an update first and
     * inserting only when no row matched, then records the cluster flag and per-node URLs.
     */
    public static void saveDbConnection(Database database){
        MCDBType type = database.getType();
        String instance = database.getInstance();
        String now = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        String psd = database.getEncryptedPassword();
        String[] urls = database.getOriginUrls().split(",");
        boolean isCluster = urls.length > 1;
        String isClusterValue = isCluster?"1":"0";
        String sql = String.format("update t_mc_dbconnection " +
                        "set fenable = '1', fmodifytime = {ts'%s'}, " +
                        "fdbtype = '%s', fip = '%s', fport = %s, " +
                        "fusername = '%s', fpassword = '%s', finstancename = '%s' where FID = %s", now,
                        type.getType(), escapeSql(database.getHost()), database.getPort(),
                        escapeSql(database.getUsername()), escapeSql(psd), escapeSql(instance), CONNECTION_ID_DEFAULT);
        // An affected-row count of zero or less means the row does not exist yet, so the main row
        // and its zh_CN name row are both inserted.
        if(database.update(sql)<=0){
            sql = String.format("insert into t_mc_dbconnection(FID, fnumber, fstatus, fcreatorid, fmodifierid, " +
                    "fenable, fcreatetime, fmodifytime, fmasterid, " +
                    "fdbtype, fip, fport, fusername, fpassword, finstancename) " +
                    "values(%s, 'mc_DB', 'C', 1, 1, " +
                    "'1', {ts'%s'}, {ts'%s'}, 1, " +
                    "'%s', '%s', %s, '%s', '%s', '%s')", CONNECTION_ID_DEFAULT, now, now,
                    type.getType(), escapeSql(database.getHost()), database.getPort(),
                    escapeSql(database.getUsername()), escapeSql(psd), escapeSql(instance));
            database.update(sql);
            sql = String.format("insert into t_mc_dbconnection_l(FPKID, FID, FLocaleID, fname) values(%s, %s, 'zh_CN', 'mc_DB')", CONNECTION_ID_DEFAULT, CONNECTION_ID_DEFAULT);
            database.update(sql);
        }
        // The cluster flag column and the URL table are written in a separate try, so any failure
        // here is only logged and the connection row saved above is kept.
        try {
            sql = String.format("update t_mc_dbconnection set fiscluster = '%s' where fid = %s", isClusterValue, CONNECTION_ID_DEFAULT);
            database.update(sql);
            // For a single address the flag is set to "0" and the method stops, leaving any
            // earlier URL rows untouched.
            if (!isCluster) return;
            // Old URL rows are deleted first so that a shorter list leaves no stale entries;
            // FEntryId and FSeq are the 1-based position in urls.
            sql = String.format("delete from t_mc_dbconnection_urls where fid = %s", CONNECTION_ID_DEFAULT);
            database.update(sql);
            for (int i = 0; i < urls.length; i++) {
                // Each entry must be ip:port. A missing port raises ArrayIndexOutOfBoundsException
                // and a non-numeric one raises NumberFormatException, both ending in the catch
                // below.
                String[] ipPort = urls[i].split(":");
                String ip = ipPort[0];
                int port = Integer.parseInt(ipPort[1]);
                sql = String.format("insert into t_mc_dbconnection_urls(FID, FEntryId, FSeq, fip, fport) values(%s, %s, %s, '%s', %s)", CONNECTION_ID_DEFAULT, i + 1, i + 1, escapeSql(ip), port);
                database.update(sql);
            }
        }catch (Exception e){
            LOGGER.error("集群模式信息更新失败，当前MC可能为旧版本。", e);
        }
    }

    /**
     * Resolves values in two queries: key to fid from t_mc_selfconf_l, then fid to value from
     * t_mc_selfconf. Keys with no fid are left out of the result, and a key whose fid has no value
     * row maps to null.
     */
    public static JSONObject getSelfConfigs(Database database, String... keys){
        JSONObject res = new JSONObject();
        List<String> keyList = new ArrayList<>();
        for(String key : keys){
            keyList.add(String.format("'%s'", escapeSql(key)));
        }
        String sql = String.format("select fkey, fid from t_mc_selfconf_l where fkey in (%s)", String.join(",", keyList));
        Map<String, Long> confIds = new HashMap<>();
        List<JSONObject> results = database.query(sql);
        for(JSONObject rs : results){
            confIds.put(rs.getString("fkey"), rs.getLong("fid"));
        }
        if(confIds.isEmpty()) return res;
        Map<Long, String> confValues = new HashMap<>();
        // The list form of the ids, such as "[3, 7]", loses its brackets to become "3, 7" for the
        // IN clause.
        String valueStr = confIds.values().toString().replaceAll("[\\[\\]]", StringUtils.getEmpty());
        sql = String.format("select fid, fvalue from t_mc_selfconf where fid in (%s)", valueStr);
        results = database.query(sql);
        for(JSONObject rs : results){
            confValues.put(rs.getLong("fid"), rs.getString("fvalue"));
        }
        confIds.forEach((k,v)->{
            res.put(k, confValues.get(v));
        });
        return res;
    }

    /**
     * Updates values for keys that already have an fid, then inserts the remaining keys as new
     * rows. Because configs.remove is used, the caller's object is left holding only the keys that
     * were newly inserted.
     */
    public static void saveSelfConfigs(Database database, JSONObject configs){
        List<String> keyList = new ArrayList<>();
        for(String key : configs.keySet()){
            keyList.add(String.format("'%s'", escapeSql(key)));
        }
        String sql = String.format("select fkey, fid from t_mc_selfconf_l where fkey in (%s)", String.join(",", keyList));
        List<JSONObject> results = database.query(sql);
        for(JSONObject rs : results){
            String key = rs.getString("fkey");
            // remove returns the value being stored and drops the key, so a key that has been
            // updated is not inserted again below.
            database.update(String.format("update t_mc_selfconf set fvalue = '%s' where fid = %s", escapeSql(configs.remove(key)), rs.get("fid")));
        }

        if(configs.isEmpty()) return;
        List<String> selfConfValues = new ArrayList<>();
        List<String> selfConfLValues = new ArrayList<>();
        configs.forEach((k,v)->{
            // A 15-digit random number always fits in a long; pkId is a separate 12-character
            // random word for the localized row.
            long fid = Long.parseLong(StringUtils.randomNumber(15));
            String pkId = StringUtils.randomWord(12);
            selfConfValues.add(String.format("(%s, '%s')", fid, escapeSql(v)));
            selfConfLValues.add(String.format("('%s', %s, 'zh_CN', '%s')", pkId, fid, escapeSql(k)));
        });

        // Value rows are inserted before their localized key rows, one statement per row.
        for(String value : selfConfValues){
            database.update(String.format("insert into t_mc_selfconf(FID, fvalue) values %s", value));
        }
        for(String value : selfConfLValues){
            database.update(String.format("insert into t_mc_selfconf_l(FPKID, FID, FLocaleID, fkey) values %s", value));
        }
    }

    /**
     * Only rows whose fnumber already exists are changed; unknown keys are neither inserted nor
     * reported.
     */
    public static void updateCommonConfigs(Database database, Map<String, String> configs){
        for(Map.Entry<String, String> e:configs.entrySet()) {
            database.update(String.format("update t_mc_commonconf set fvalue='%s' where fnumber='%s'", escapeSql(e.getValue()), escapeSql(e.getKey())));
        }
    }

    // 转义SQL字符串字面量中的单引号
    private static String escapeSql(Object value){
        // String.valueOf turns null into the text "null"; doubling quotes turns O'Brien into
        // O''Brien so it stays inside a '...' literal.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns null when the configUrl system property is not set.
     */
    public static String getZKUrl(){
        return System.getProperty("configUrl");
    }

    private static String getZKRoot(){
        return ZKFactory.getZkRootPath(getZKUrl());
    }

    /**
     * The root and cluster name are joined with no separator added here.
     */
    private static String getZKClusterPath(){
        return getZKRoot() + Instance.getClusterName();
    }

    public static String getZKCommonVarPath(String key){
        return getZKClusterPath() + "/config/common/var/" + key;
    }

    public static String getZKCommonPropPath(String key){
        return getZKRoot() + Instance.getClusterName() + "/config/common/prop/" + key;
    }

    private static String getMCInitTokenPath(String key){
        return getZKRoot() + Instance.getClusterName() + "/runtime/" + key;
    }

    /**
     * Errors are logged at info level and yield an empty string, so a missing token and a failed
     * read look the same to callers.
     */
    public static String getMCInitToken(String tokenKey){
        try {
            return ZKUtils.getZkData(getZKUrl(), getMCInitTokenPath(tokenKey));
        }
        catch (Exception e){
            LOGGER.info("Get token for initializing error: " + e.getMessage());
        }
        return StringUtils.getEmpty();
    }

    /**
     * The token is written as an ephemeral node, so it vanishes when the ZooKeeper session that
     * created it ends; failures are only logged.
     */
    public static void setMCInitToken(String tokenKey, String pwdEncrypted){
        try {
            setZKTmpData(getMCInitTokenPath(tokenKey), pwdEncrypted);
        }catch (Exception e){
            LOGGER.info("Set token for initializing error: " + e.getMessage());
        }
    }

    public static void removeMCInitToken(String tokenKey){
        try {
            ZKUtils.deleteZkKey(getZKUrl(), getMCInitTokenPath(tokenKey));
        }catch (Exception e){
            LOGGER.info("Delete token for initializing error: " + e.getMessage());
        }
    }

    /**
     * Returns the whole decoded object when infoType is empty, the named section when present, and
     * a new empty object when the node is empty, unreadable or lacks that section.
     */
    public static JSONObject getZKCache(String infoType){
        String encryptedJson = StringUtils.getEmpty();
        try {
            encryptedJson = ZKUtils.getZkData(getZKUrl(), getInfoZkKey());
        }
        catch (Exception e){
            LOGGER.info("Get cache from zk error: " + e.getMessage());
        }
        if(StringUtils.isEmpty(encryptedJson)) return new JSONObject();
        // new String(byte[]) decodes with the platform default charset, matching getBytes() in
        // setZKCache.
        String json = new String(Base64.getDecoder().decode(encryptedJson));
        JSONObject info = JSONObject.parseObject(json);
        if(StringUtils.isEmpty(infoType)) return info;
        if(Objects.isNull(info.get(infoType))) return new JSONObject();
        return info.getJSONObject(infoType);
    }

    /**
     * Read-modify-write of the shared node: only the infoType section is replaced. If the read
     * fails, writing starts from an empty object, so the other sections are overwritten.
     */
    public static void setZKCache(String infoType, JSONObject data){
        JSONObject info = new JSONObject();
        try {
            String encryptedJson = ZKUtils.getZkData(getZKUrl(), getInfoZkKey());
            if(StringUtils.isNotEmpty(encryptedJson)) {
                String json = new String(Base64.getDecoder().decode(encryptedJson));
                info = JSONObject.parseObject(json);
            }
        }catch (Exception e){
            LOGGER.info("Get cache from zk error: " + e.getMessage());
        }
        info.put(infoType, data);
        String encodedInfo = Base64.getEncoder().encodeToString(info.toJSONString().getBytes());
        ZKUtils.setZkData(getZKUrl(), getInfoZkKey(), encodedInfo);
    }

    /**
     * Deletes the whole cache node, removing every section at once.
     */
    public static void removeZKCache(){
        try {
            ZKUtils.deleteZkKey(getZKUrl(), getInfoZkKey());
        }catch (Exception e){
            LOGGER.info("Delete cache from zk error: " + e.getMessage());
        }
    }

    /**
     * The node name is the last 16 characters of the Base64 form of KEY_CACHE_CONF, placed under
     * the same runtime path as the init tokens.
     */
    private static String getInfoZkKey(){
        String encodedKey = Base64.getEncoder().encodeToString(KEY_CACHE_CONF.getBytes());
        String key = encodedKey.substring(encodedKey.length() - 16);
        return getMCInitTokenPath(key);
    }

    /**
     * Creates an ephemeral node, creating parent containers if needed, when the key is absent;
     * otherwise it only replaces the data, so an existing node keeps its original mode.
     */
    private static void setZKTmpData(String key, String data) throws Exception {
        String zkUrl = getZKUrl();
        CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);
        byte[] dataBytes = data.getBytes(Charset.defaultCharset());
        if (zkClient.checkExists().forPath(key) == null) {
            ((ACLBackgroundPathAndBytesable)zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL)).forPath(key, dataBytes);
        } else {
            zkClient.setData().forPath(key, dataBytes);
        }
    }
}
