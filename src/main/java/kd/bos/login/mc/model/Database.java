/*
 * Holds the MC database settings and one shared JDBC connection, loaded either from the shared
 * cache entry "doDatabase" or from request parameters, which are then written back to that entry.
 * query, execute and update open the connection on first use with auto-commit on, and close
 * releases it and clears the field. When a connect or query error message mentions the instance or
 * the t_ table, the needCreateDB and needCreateTB flags are set and saved to the cache. exeSqlFile
 * runs the mysql client or pg_restore as an external process, and setWriteable probes each
 * distinct host:port entry until one accepts a create and drop of a table.
 */
package kd.bos.login.mc.model;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.emun.MCDBType;
import kd.bos.login.mc.ProcessHelper;
import kd.bos.login.mc.exception.MCInitException;
import kd.bos.login.mc.service.MCService;
import kd.bos.login.utils.DBUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

/**
 * Instances are mutable: setWriteable rewrites host, port, urls and, for a while, instance, and
 * every SQL method shares the single connection field.
 */
public class Database {

    private MCDBType type;
    private String host;
    private int port;
    /**
     * Built from host and port by MCDBType.getURLs; setWriteable splits it on "," and then on ":",
     * so it expects comma-separated host:port entries.
     */
    private String urls;
    /**
     * The raw host value as stored; it keeps that value after setWriteable narrows host and urls
     * to one entry.
     */
    private String originUrls;
    private String username;
    private String psd;
    private String instance;
    private Connection connection;
    /**
     * The settings object that setNeedCreateDB and setNeedCreateTB update and push back through
     * MCService.setZKCache.
     */
    private JSONObject cache;
    /**
     * When true, a missing instance or table is thrown as error code "300" instead of only being
     * recorded in the flags.
     */
    private boolean isTestConnection = false;
    private boolean isNeedCreateDB = false;
    private boolean isNeedCreateTB = false;
    private static final String KEY_TYPE = "dbtype";
    private static final String KEY_HOST = "dbhost";
    private static final String KEY_PORT = "dbport";
    private static final String KEY_INSTANCE = "dbinstance";
    private static final String KEY_USERNAME = "dbuser";
    private static final String KEY_PWD = "dbpassword";
    private static final String KEY_DATABASE = "doDatabase";
    private static final String KEY_NEED_CREATE_DB = "needCreateDB";
    private static final String KEY_NEED_CREATE_TB = "needCreateTB";
    private static final String DEFAULT_DB_ERROR_CODE = "300";
    /**
     * Fallback table name from getTableName, so a query error is treated as a missing table when
     * its message contains "exist".
     */
    private static final String TB_NOT_EXIST_ERROR_TAG = "exist";
    /**
     * Matches "t_" followed by letters and underscores, case-sensitively; for "select * from
     * t_mc_cfg1" the match is "t_mc_cfg", because a digit ends it.
     */
    private static final Pattern PATTERN_TABLE = Pattern.compile("t_(_|[a-zA-Z])+");
    private static final String DB_FILE_MC_SQL = "mc.sql";
    private static final String DB_FILE_MC_DUMP = "mc.dump";
    private static final int TIMEOUT_DEFAULT = 3000;
    private static final Log LOGGER = LogFactory.getLog(Database.class);

    /**
     * Takes every setting, including the create flags, from the shared cache without writing
     * anything back.
     */
    public Database() throws MCInitException {
        cache = MCService.getZKCache(KEY_DATABASE);
        setDatabaseInfo(cache);
    }

    /**
     * Rebuilds the settings from request parameters, resets both create flags to false and saves
     * the whole object, including the decoded password, to the shared cache.
     */
    public Database(HttpServletRequest request) throws MCInitException {
        JSONObject cache = new JSONObject();
        cache.put(KEY_TYPE, request.getParameter(KEY_TYPE));
        cache.put(KEY_HOST, request.getParameter(KEY_HOST));
        cache.put(KEY_PORT, request.getParameter(KEY_PORT));
        cache.put(KEY_INSTANCE, request.getParameter(KEY_INSTANCE));
        cache.put(KEY_USERNAME, request.getParameter(KEY_USERNAME));
        cache.put(KEY_NEED_CREATE_DB, false);
        cache.put(KEY_NEED_CREATE_TB, false);

        String psd = request.getParameter(KEY_PWD);
        // The password parameter arrives Base64-encoded and is decoded with the platform default
        // charset; if the parameter is absent, the decoder throws.
        cache.put(KEY_PWD, new String(Base64.getDecoder().decode(psd)));

        setDatabaseInfo(cache);
        MCService.setZKCache(KEY_DATABASE, cache);
        this.cache = cache;
    }

    private void setDatabaseInfo(JSONObject info) {
        this.type = MCDBType.getByCode(info.getString(KEY_TYPE));
        this.host = info.getString(KEY_HOST);
        // fastjson's getIntValue yields 0 when the port key is missing.
        this.port = info.getIntValue(KEY_PORT);
        this.instance = info.getString(KEY_INSTANCE);
        this.username = info.getString(KEY_USERNAME);
        this.psd = info.getString(KEY_PWD);
        this.urls = MCDBType.getURLs(host, port);
        this.originUrls = info.getString(KEY_HOST);
        this.isNeedCreateDB = info.getBooleanValue(KEY_NEED_CREATE_DB);
        this.isNeedCreateTB = info.getBooleanValue(KEY_NEED_CREATE_TB);
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public void setTestConnection(boolean testConnection) {
        this.isTestConnection = testConnection;
    }

    /**
     * Saves the flag to the shared cache at once, so a later Database() built from the cache sees
     * it.
     */
    private void setNeedCreateDB(boolean needCreateDB) {
        this.isNeedCreateDB = needCreateDB;
        cache.put(KEY_NEED_CREATE_DB, needCreateDB);
        MCService.setZKCache(KEY_DATABASE, cache);
    }

    private void setNeedCreateTB(boolean needCreateTB) {
        this.isNeedCreateTB = needCreateTB;
        cache.put(KEY_NEED_CREATE_TB, needCreateTB);
        MCService.setZKCache(KEY_DATABASE, cache);
    }

    public MCDBType getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getInstance() {
        return instance;
    }

    public String getOriginUrls() {
        return originUrls;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isNeedCreateDB() {
        return isNeedCreateDB;
    }

    public boolean isNeedCreateTB() {
        return isNeedCreateTB;
    }

    /**
     * Hands out the password only after Encrypters.encode, never the plain value.
     */
    public String getEncryptedPassword() {
        return Encrypters.encode(psd);
    }

    /**
     * @param sql 标准SQL语句
     * @return 翻译后的sql语句,该语句适宜于某种具体的数据库
     */
    private String getSql(String sql) {
        try {
            // Translates standard SQL into the dialect of this.type; any translation failure is
            // rethrown as MCInitException carrying only the message.
            return DBUtils.batchTranslatedSQL(sql, this.type.getType4KSQL());
        } catch (Exception e) {
            throw new MCInitException(e.getMessage());
        }
    }

    /**
     * 从查询结果集合获取字段映射值
     *
     * @param rs 结果集合
     * @return 字段映射值
     */
    private List<JSONObject> getQueryResults(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        // The initial capacity comes from the column count, not the row count; the list grows as
        // rows are added.
        List<JSONObject> results = new ArrayList<>(count);
        while (rs.next()) {
            JSONObject result = new JSONObject();
            for (int i = 1; i <= count; ++i) {
                // Keys are lower-cased with the English locale so lookups do not depend on the
                // driver's case or the default locale; a duplicate column name overwrites the
                // earlier value.
                result.put(md.getColumnName(i).toLowerCase(Locale.ENGLISH), rs.getObject(i));
            }
            results.add(result);
        }
        return results;
    }

    /**
     * 连接数据库
     */
    public void connect(boolean isAutoCommit) throws MCInitException {
        // An open connection is reused as it is, so isAutoCommit is ignored in that case.
        if (Objects.nonNull(connection)) {
            return;
        }
        try {
            connection = getDBConnection(instance);
            connection.setAutoCommit(isAutoCommit);
        } catch (Exception e) {
            // 错误信息中含有实例名时，视为实例不存在，需要建库建表
            String msg = e.getMessage().toLowerCase(Locale.ENGLISH);
            // Heuristic: for instance "mcdb" and a message such as "Unknown database 'mcdb'", both
            // flags are set and connection stays null.
            if (msg.contains(instance.toLowerCase(Locale.ENGLISH))) {
                setNeedCreateDB(true);
                setNeedCreateTB(true);
                // 若需抛出指定实例不存在的错误，则抛异常
                if (isTestConnection) {
                    throw new MCInitException(DEFAULT_DB_ERROR_CODE, getDbNotExistErrorDesc());
                }
                // Returns with no connection, so callers check connection for null after connect.
                return;
            }
            // Any other failure is reported with the generic localized text, not the driver's
            // message.
            throw new MCInitException(getDbConnectErrorDesc());
        }
    }

    private String getDbNotExistErrorDesc(){
        return ResManager.loadKDString("指定实例不存在，初始化操作将执行建库！", "Database_1", "bos-login", new Object[0]);
    }

    private String getDbConnectErrorDesc(){
        return ResManager.loadKDString("数据库连接失败，请检查配置参数！", "Database_0", "bos-login", new Object[0]);
    }

    private Properties getDBProperties(String instance) {
        Properties prop = new Properties();
        prop.setProperty("driverClassName", this.type.getDriver());
        prop.setProperty("url", this.type.getURL(this.urls, instance));
        prop.setProperty("user", this.username);
        prop.setProperty("password", this.psd);
        // The separate database property is set only for a non-empty instance on a type other than
        // Oracle.
        if (StringUtils.isNotEmpty(instance) && MCDBType.ORACLE != this.type) {
            prop.setProperty("database", instance);
        }
        return prop;
    }

    private Connection getDBConnection(String instance) throws Exception {
        Properties prop = getDBProperties(instance);
        // The three timeout properties are added only here, on top of getDBProperties.
        prop.setProperty("connectTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("socketTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("initialTimeout", String.valueOf(TIMEOUT_DEFAULT));

        // The driver is loaded by class name and instantiated directly, not looked up through
        // DriverManager.
        Driver driver = (Driver) (Class.forName(prop.getProperty("driverClassName")).newInstance());
        String url = prop.getProperty("url");
        LOGGER.info("Using JDBC: " + url);
        // The URL is checked by MCDBType before any connection attempt.
        this.type.checkInvalidUrl(url);
        return driver.connect(url, prop);
    }

    /**
     * The connection stays open afterwards; the caller must call close.
     */
    public List<JSONObject> query(String sql) {
        return query(sql, false);
    }

    /**
     * @param sql       要执行的sql语句,该sql语句是以标准sql为准的
     * @param autoClose 执行完成后是否关闭连接
     * @return 执行结果集合
     */
    private List<JSONObject> query(String sql, boolean autoClose) {
        if (Objects.isNull(connection)) {
            connect(true);
        }
        // connect may have recorded a missing instance and left no connection; that case yields an
        // empty result instead of an error.
        if (Objects.isNull(connection)) {
            return new ArrayList<>();
        }
        // The SQL is translated first; the nested try-with-resources closes the result set before
        // the statement.
        try (PreparedStatement stat = connection.prepareStatement(getSql(sql))) {
            try (ResultSet rs = stat.executeQuery()) {
                return getQueryResults(rs);
            }
        } catch (Exception e) {
            // 错误信息中含有表名时，视为数据表不存在，需要建表
            String table = getTableName(sql);
            String msg = e.getMessage();
            // For example, a query on t_mc_cfg whose error mentions "t_mc_cfg" sets needCreateTB
            // and returns an empty list, unless isTestConnection makes it throw.
            if (msg.toLowerCase(Locale.ENGLISH).contains(table)) {
                setNeedCreateTB(true);
                // 若需抛出指定数据表不存在的错误，则抛异常
                if (isTestConnection) {
                    throw new MCInitException(DEFAULT_DB_ERROR_CODE, getTbNotExistErrorDesc());
                }
                return new ArrayList<>();
            }
            throw new MCInitException(msg);
        } finally {
            // Runs on success and on failure, so autoClose also releases the connection after an
            // exception.
            if (autoClose) {
                close();
            }
        }
    }

    private String getTbNotExistErrorDesc(){
        return ResManager.loadKDString("指定实例无相关数据表，初始化操作将执行建库！", "Database_2", "bos-login", new Object[0]);
    }

    /**
     * @param sql 要执行的sql语句,该sql语句是以某种具体的数据库为准的
     */
    public boolean execute(String sql) {
        // Unlike query and update, the SQL is run as given, without dialect translation; the
        // result is true when the statement produced a result set.
        if (Objects.isNull(connection)) {
            connect(true);
        }
        if (Objects.isNull(connection)) {
            return false;
        }
        try (PreparedStatement stat = connection.prepareStatement(sql)) {
            return stat.execute();
        } catch (Exception e) {
            throw new MCInitException(e.getMessage());
        }
    }

    public int update(String sql) {
        if (Objects.isNull(connection)) {
            connect(true);
        }
        if (Objects.isNull(connection)) {
            return 0;
        }
        // Returns the affected row count, or 0 when no connection could be opened.
        try (PreparedStatement stat = connection.prepareStatement(getSql(sql))) {
            return stat.executeUpdate();
        } catch (Exception e) {
            throw new MCInitException(e.getMessage());
        }
    }

    /**
     * commit and rollback do nothing without a connection and only log failures, so a failed
     * commit is not reported to the caller.
     */
    public void commit() {
        if (Objects.isNull(connection)) {
            return;
        }
        try {
            connection.commit();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    public void rollback() {
        if (Objects.isNull(connection)) {
            return;
        }
        try {
            connection.rollback();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    public void close() {
        if (Objects.isNull(connection)) {
            return;
        }
        // The field is cleared only after a successful close; if close throws, the old connection
        // stays and a later connect returns it.
        try {
            connection.close();
            connection = null;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    public void exeSqlFile(String instance) throws Exception {
        // Chooses the command builder by OS name; PGPASSWORD is set for every type, and pg_restore
        // on Linux relies on it because no password is passed on its command line.
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        String[] commands = isWindows ? exeSqlFile4Windows(instance) : exeSqlFile4Linux(instance);
        ProcessHelper processHelper = new ProcessHelper(commands);
        processHelper.setEnv("PGPASSWORD", psd);
        if (!processHelper.execute()) {
            String message = processHelper.getMessage();
            // Failures of types other than PG are thrown with the process message; PG output is
            // filtered first.
            if (MCDBType.PG != this.type) {
                throw new Exception(message);
            }
            if (StringUtils.isEmpty(message)) {
                return;
            }
            // pg_restore 输出中含 "already exists" 的错误忽略，只收集其余错误
            String[] logs = message.split("\n");
            List<String> errs = new ArrayList<>(logs.length);
            for (String log : logs) {
                log = log.toLowerCase();
                if (!log.contains("error") || log.contains("already exists")) {
                    continue;
                }
                errs.add(log);
            }
            if (errs.isEmpty()) {
                return;
            }
            throw new Exception(String.join("\n", errs));
        }
    }

    /**
     * Only MySQL is handled on Windows: credentials go on the command line, and mc.sql is sourced
     * from the directory returned by getSqlDir.
     */
    private String[] exeSqlFile4Windows(String instance) throws Exception {
        String sqlDir = getPath(getSqlDir(), false);
        String toolPath = getPath(getToolDir(), false);
        String[] commands;
        switch (this.type) {
            case MYSQL:
                commands = new String[] {
                    toolPath + "mysql",
                    "-h" + this.host,
                    "-u" + this.username,
                    "-p" + this.psd,
                    "-P" + this.port,
                    "--default-character-set=utf8",
                    "--database=" + instance,
                    "--execute=source " + sqlDir + DB_FILE_MC_SQL
                };
                break;
            case ORACLE:
                throw new Exception(ResManager.loadKDString("暂不支持Oracle数据库类型执行建库", "Database_4", "bos-login", new Object[0]));
            default:
                throw new Exception(ResManager.loadKDString("不支持的数据库类型", "Database_5", "bos-login", new Object[0]));
        }
        return commands;
    }

    private String[] exeSqlFile4Linux(String instance) throws Exception {
        String[] commands;
        String sqlDir = getPath(getSqlDir(), false);
        String toolsPath = getPath(getToolDir(), false);
        switch (this.type) {
            case MYSQL:
                // The values are put into shell variables wrapped by quoteForShell and fed to
                // mysql through a here-document; the port is numeric, so plain double quotes are
                // enough.
                commands = new String[] {
                    "/bin/bash",
                    "-c",
                    "DB_HOST=" + quoteForShell(this.host) + "\n"
                        + "DB_NAME=" + quoteForShell(instance) + "\n"
                        + "DB_USER=" + quoteForShell(this.username) + "\n"
                        + "DB_PASS=" + quoteForShell(this.psd) + "\n"
                        + "DB_PORT=\"" + this.port + "\"\n"
                        + toolsPath
                        + "mysql -u$DB_USER -P$DB_PORT -p$DB_PASS -h $DB_HOST --default-character-set=utf8 $DB_NAME <<EOF \n"
                        + "source "
                        + sqlDir + DB_FILE_MC_SQL + ";\n"
                        + "EOF\n"
                        + "exit; \n"
                };
                break;
            case PG:
                // Restores mc.dump; -c with --if-exists drops existing objects before recreating
                // them, and --no-owner plus --role makes the restore run as the configured user.
                commands = new String[] {
                    toolsPath + "pg_restore",
                    "--no-owner",
                    "-c",
                    "--if-exists",
                    "--no-data-for-failed-tables",
                    "--role",
                    this.username,
                    "-h",
                    this.host,
                    "-p",
                    String.valueOf(this.port),
                    "-U",
                    this.username,
                    "-d",
                    instance,
                    "-v",
                    sqlDir + DB_FILE_MC_DUMP
                };
                break;
            case ORACLE:
                throw new Exception(ResManager.loadKDString("暂不支持Oracle数据库类型执行建库", "Database_4", "bos-login", new Object[0]));
            default:
                throw new Exception(ResManager.loadKDString("不支持的数据库类型", "Database_5", "bos-login", new Object[0]));
        }
        return commands;
    }

    /**
     * 用单引号包裹取值，使其在 bash 中按字面量处理
     */
    private static String quoteForShell(String value) {
        // Each ' becomes '\'' (close the quote, escaped quote, reopen), so O'Brien becomes
        // 'O'\''Brien'; a null value becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private static String getToolDir() {
        return getLocalDir() + File.separator + "tools";
    }

    private static String getSqlDir() {
        // Resolves to db/mc under the local root, where both mc.sql and mc.dump are looked up.
        return getLocalDir() + File.separator + "db" + File.separator + "mc";
    }

    /**
     * 获取本地根目录
     *
     * @return 本地根目录
     */
    private static String getLocalDir() {
        // Returns the parent of user.dir, for example /opt/mc for /opt/mc/bin; if user.dir is not
        // a directory it returns an empty string, and the tool directory becomes just the
        // separator plus "tools".
        String path = StringUtils.getEmpty();
        String userDir = System.getProperty("user.dir");
        if (!userDir.endsWith("/") && !userDir.endsWith("\\")) {
            userDir = userDir + File.separator;
        }
        File root = new File(userDir);
        if (root.isDirectory()) {
            path = root.getParent();
        }
        return path;
    }

    private static String getPath(String path, boolean isFile) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        // Directory paths get a trailing separator, so a file name can be appended directly.
        if (!isFile && !path.endsWith("/") && !path.endsWith("\\")) {
            path = path + File.separator;
        }
        return getCorrectPath(path, null);
    }

    private static String getCorrectPath(String path, String separator) {
        if (StringUtils.isEmpty(path)) {
            return StringUtils.getEmpty();
        }
        if (StringUtils.isEmpty(separator)) {
            separator = File.separator;
        }
        // Each run of slashes or backslashes collapses to one separator, so on Windows "C:/a//b"
        // becomes "C:\a\b"; quoteReplacement keeps the backslash from being read as an escape.
        return path.replaceAll("[\\\\/]+", Matcher.quoteReplacement(separator));
    }

    private static String getTableName(String sql) {
        Matcher matcher = PATTERN_TABLE.matcher(sql);
        if (matcher.find()) {
            return matcher.group();
        }
        // Because the pattern is case-sensitive, SQL that names T_ tables in upper case also falls
        // back to "exist".
        return TB_NOT_EXIST_ERROR_TAG;
    }

    public void setWriteable() {
        if (StringUtils.isEmpty(this.urls)) {
            return;
        }
        // Only acts when urls holds at least two distinct entries; a single endpoint is left as it
        // is.
        String[] urlsArr = this.urls.split(",");
        List<String> urlList = Arrays.stream(urlsArr).distinct().collect(Collectors.toList());
        if (urlList.size() <= 1) {
            return;
        }
        // 若数据库在建库阶段，则使用 postgres 查询
        String originInstance = this.instance;
        if (isNeedCreateDB) {
            // During database creation the target instance does not exist yet, so the probe
            // connects to the "postgres" database instead.
            this.instance = "postgres";
        }
        for (String url : urlList) {
            String[] ipPort = url.split(":");
            this.host = ipPort[0];
            // An entry without ":port" makes this throw, which ends the loop before instance is
            // restored.
            this.port = Integer.parseInt(ipPort[1]);
            this.urls = this.host + ":" + this.port;
            if (isWriteable()) {
                break;
            }
        }
        // 还原数据库实例
        this.instance = originInstance;
    }

    private boolean isWriteable() {
        // If connect only recorded a missing instance, getConnection returns null; createStatement
        // then throws, the catch logs it, and the endpoint counts as not writeable.
        this.connect(true);
        try (Connection connection = this.getConnection();
            Statement st = connection.createStatement()) {
            // Writeability is proven by actually creating and dropping T_MC_TEST, so the probe
            // fails on a read-only node.
            st.execute("CREATE TABLE T_MC_TEST (FID BIGINT NOT NULL);");
            st.execute("DROP TABLE T_MC_TEST;");
        } catch (Exception ex) {
            LOGGER.info(ex.getMessage());
            return false;
        } finally {
            // try-with-resources has already closed the same connection; close() then clears the
            // field so the next probe opens a fresh one.
            this.close();
        }
        return true;
    }
}
