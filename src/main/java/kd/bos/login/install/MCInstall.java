/*
 * Bootstraps a local installation by writing tenant database settings, ID-service and schedule
 * settings, a domain URL and logback configurations into ZooKeeper, and by seeding configuration
 * rows in the MC database over JDBC. executeUpdatingLogic drives the whole sequence. It reads
 * ports, the ZooKeeper URL and the working directory through getEnv, builds two DBInstance
 * descriptors that share host, port, user and password, and then calls the ZooKeeper and SQL
 * helpers in a fixed order. ZooKeeper writes go through ZKUtils.setZkData under paths rooted at
 * getZKRootPath() plus a cluster segment, either "cosmic" or "new-mc"; many of them are also
 * copied into JVM system properties. Database writes go through saveConfData, saveDBData, exeSQl
 * and saveCommonConfValue, and each of these opens its own connection from the Properties built by
 * getPropertiesByDBInstance.
 */
package kd.bos.login.install;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.emun.MCDBType;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MCUtils;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.login.utils.ZKUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.commons.lang.time.DateFormatUtils;

public class MCInstall {
	/**
	 * Cluster segment placed after the ZooKeeper root in every path built by setCQKeyValue,
	 * setCQDBString and setDomainConext.
	 */
	private static final String COSMIC = "cosmic";
	private static final String MC_PORT = "MC_PORT";
	private static final String CURRENT_DIR = "CURRENT_DIR";
	/**
	 * Path segment between the cluster name and a property key, e.g. root + "cosmic" +
	 * "/config/common/prop/" + "domain.contextUrl".
	 */
	private static final String CONFIG_COMMON_PROP = "/config/common/prop/";
	private static final String FILE_S = "file://%s";
	private static final String DATA_CENTER_CONFIG_ERROR = "The data center database parameters are incorrectly set. Contact the system administrator to check the data.";
	private static final String UNLOAD_DB_DRIVER = "Unable to load DBDriver";
	private static final String DATABASE_CONFIG_OR_TABLE_ERROR = "The database configuration or table structure is incorrect. Contact your system administrator.";

	/**
	 * Shared by the console and file appenders of both log configurations; the doubled backslashes
	 * reach logback as \( and \), which logback needs to print literal parentheses around the line
	 * number.
	 */
	private static final String PATTERN_D_HH_MM_SS_THREAD_LEVEL_LOGGER_M_L_M_N_PATTERN="            <pattern>%d{HH:mm:ss} [%thread] %level %logger.%M\\(%L\\):%m%n</pattern>";
	private static final String APPENDER="    </appender>";
	private static final String APPEND_LOGGER="    </logger>";
	private static final String APPENDER_REF_REF_STDOT="        <appender-ref ref=\"stdot\" />";
	private static final Log logger = LogFactory.getLog(MCInstall.class);
	/**
	 * Machine id written into t_mc_machine and referenced as the appstore, static-resource and
	 * patch-warehouse machine in both the selfconf rows and t_mc_environment. The INSERT in
	 * gernerateMachine spells out the same number literally rather than reading this field.
	 */
	static String fid = "619413166509558784";

	/**
	 * Checks the environment variable first and falls back to the JVM system property of the same
	 * name only when StringUtils.isEmpty treats the environment value as empty. The result is null
	 * when neither is set.
	 */
	private static String getEnv(String key) {
		String returnValue = System.getenv(key);
		if (StringUtils.isEmpty(returnValue)) {
			returnValue = System.getProperty(key);
		}
		return returnValue;
	}

	/**
	 * Runs the installation steps in sequence. Host, instance names, tenant names and the database
	 * type are fixed here, while the port, the ZooKeeper URL, COSMIC_PORT, MC_PORT and CURRENT_DIR
	 * come from getEnv. Any failing step aborts the remaining ones.
	 */
	public static void executeUpdatingLogic() {
		// 获取环境变量
		try {
			String cqDB = "hq_cosmic_sys";
			String zkUrl = getZKUrl();
			String dbPort = getEnv("DB_PORT");
			// User and password come from DefaultParameterService and are reused unchanged for
			// both the MC and the cosmic-system database descriptors.
			String dbPassword = DefaultParameterService.getDefaultValueByKey("cosmic_sys_dbPassword", "1");
			String mcDB = "cosmic";
			String dbInsatnce = mcDB;
			String dbUser = DefaultParameterService.getDefaultValueByKey("cosmic_sys_dbUser", "1");
			String dbHost = "127.0.0.1";
			// Type "2" sends getPropertiesByDBInstance into its MariaDB/MySQL branch and makes
			// getDBType store "mysql".
			String dbType = "2";

			DBInstance mcDBInstance = new DBInstance();
			mcDBInstance.setDbuser(dbUser);
			mcDBInstance.setDbpassword(dbPassword);
			mcDBInstance.setDbip(dbHost);
			mcDBInstance.setDbport(dbPort);
			mcDBInstance.setDbtype(dbType);
			mcDBInstance.setDBInsatnce(dbInsatnce);

			// Runs first because it writes the t_mc_dbconnection row, the selfconf rows and the
			// machine row that later statements against the same database rely on.
			setMCDBSetting(zkUrl, dbInsatnce, mcDBInstance);
			DBInstance cqDBInstance = new DBInstance();

			cqDBInstance.setDbuser(dbUser);
			cqDBInstance.setDbpassword(dbPassword);
			cqDBInstance.setDbip(dbHost);
			cqDBInstance.setDbport(dbPort);
			cqDBInstance.setDbtype(dbType);
			cqDBInstance.setDBInsatnce(cqDB);
			String cqTenant = "cosmic-simple";
			String cosimicClusterName = getCosmicClusterName();
			// Registers the second database under tenant "cosmic-simple" in the cosmic cluster,
			// using the same credentials as the MC database.
			setCQDBString(zkUrl, cqDBInstance, cqTenant, cosimicClusterName);
			setDomainConext(zkUrl, cosimicClusterName);
			String idKey = "IDService.store.zookeeper";
			String idZKKey = "/config/common/var/";
			// Stores the ZooKeeper URL as IDService.store.zookeeper under cosmic's
			// /config/common/var/, and later under new-mc's.
			setCQKeyValue(idKey, idZKKey, getZKUrl());
			String mcTenant = getMCTenantClustername();// MC
			String mcClusterName = mcTenant;// MC
			setMCKeyValue(idKey, idZKKey, getZKUrl());
			String idSKey = "IDService.properties";
			String idSZKKey = "/config/common/prop/";
			// Three-line properties body whose {{clusterName}} and {{appName}} placeholders are
			// written literally; nothing here substitutes them.
			StringBuilder sb = new StringBuilder();
			sb.append("IDService.store.path=/{{clusterName}}/runtime/{{appName}}/idService/store\n");
			sb.append("IDService.store.zookeeper=" + getZKUrl() + "\n");
			sb.append("IDService.worker=2");
			setCQKeyValue(idSKey, idSZKKey, sb.toString());
			setMCKeyValue(idSKey, idSZKKey, sb.toString());


			String sId = "Schedule.zk.server.ip_port";
			String sIdKey = "/config/common/var/";
			String zkValue = getZKUrl().replace("127.0.0.1", dbHost);
			setCQKeyValue(sId, sIdKey, zkValue);

			Properties mcProperties = getPropertiesByDBInstance(mcDBInstance);

			Connection conn = MCDBUtil.getConnection(mcProperties);
			// Upserts the schedule ZooKeeper address into the common configuration row with this
			// id: it updates the row if it exists and inserts it otherwise.
			saveCommonConfValue(conn, Long.valueOf(625985344449282082l), zkValue);

			String currentDir = getCurrentDir();
			String cqSeriveUrl = String.format("%s:%s", dbHost, getCosmicPort());
			saveCosmicEnvironmentInfo(mcDBInstance, currentDir, zkValue, cqSeriveUrl);
			// The same log XML that goes to ZooKeeper below is also stored in two fixed
			// t_mc_commonconf rows.
			saveWebDBLog(mcDBInstance);
			saveServiceDBLog(mcDBInstance);

			String webLogKey = getWebLogkey();
			// The two-argument overload appends the full key to root + "cosmic", giving root +
			// "cosmic/config/web/prop/log.config".
			setCQKeyValue(webLogKey, getWebLogString());

			String apiLogKey = getServiceLogKey();
			setCQKeyValue(apiLogKey, getServiceLogString());
			// Errors inside createDataSaveTable are only logged, so this last step cannot prevent
			// the exit below.
			createDataSaveTable(mcDBInstance);
			// The process exits with status 0 only after every step above succeeded. Any exception
			// is logged at error level and rethrown to the caller, leaving whatever was already
			// written in ZooKeeper and the database.
			System.exit(0);
		} catch (Exception e) {
			logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			throw new RuntimeException(e);
		}
	}

	/**
	 * Constant cluster name; every cosmic-side ZooKeeper path passes through here.
	 */
	private static String getCosmicClusterName() {
		return COSMIC;
	}

	/**
	 * Builds the path as root + "cosmic" + zkKey + key with no separator inserted, so zkKey itself
	 * must supply the slashes. For example, "/config/common/var/" and "IDService.store.zookeeper"
	 * give root + "cosmic/config/common/var/IDService.store.zookeeper". The value is also set as a
	 * system property under the short key, so code in this JVM can read it. Only the value is
	 * logged, not the path.
	 */
	private static void setCQKeyValue(String key, String zkKey, String value) throws Exception {

		String cqIDZKKey = getZKRootPath() + getCosmicClusterName()+ zkKey + key;
		System.setProperty(key, value);
		String zkUrl = getZKUrl();
		ZKUtils.setZkData(zkUrl, cqIDZKKey, value);

		logger.info("cqIDZKKey=" + value);
	}

	/**
	 * Variant for keys that already carry their full path suffix beginning with '/'; it sets no
	 * system property.
	 */
	private static void setCQKeyValue(String zkKey, String value) throws Exception {

		String cqIDZKKey = getZKRootPath() + getCosmicClusterName() + zkKey;
		String zkUrl = getZKUrl();
		ZKUtils.setZkData(zkUrl, cqIDZKKey, value);

		logger.info("cqIDZKKey=" + value);
	}
	/**
	 * Same path scheme as the three-argument setCQKeyValue but under the "new-mc" cluster, and
	 * without logging.
	 */
	private static void setMCKeyValue(String key, String zkKey, String value) throws Exception {
		String cqIDZKKey = getZKRootPath() + getMCTenantClustername() + zkKey + key;
		System.setProperty(key, value);
		String zkUrl = getZKUrl();
		ZKUtils.setZkData(zkUrl, cqIDZKKey, value);
	}

	private static void setDomainConext(String zkUrl, String cosimicClusterName) throws Exception {
		String domainKey = "domain.contextUrl";
		String domainZKKey = getZKRootPath() + cosimicClusterName + CONFIG_COMMON_PROP + domainKey;
		String cosmicPort = getCosmicPort();
		String domainValue = String.format("http://127.0.0.1:%s/ierp", cosmicPort);
		System.setProperty(domainZKKey, domainValue);
		ZKUtils.setZkData(zkUrl, domainZKKey, domainValue);
	}

	private static String getCosmicPort() {
		return getEnv("COSMIC_PORT");
	}

	private static String getCurrentDir() {
		String dir = getEnv(CURRENT_DIR);
		if (dir != null) {
			dir = dir.replaceAll("\"", "");
		}

		return dir;
	}

	/**
	 * Issues only an UPDATE, so nothing changes if the target row is absent. The XML is inserted
	 * between single quotes, so it must not contain an apostrophe.
	 */
	private static void saveWebDBLog(DBInstance mcDBInstance) {
		String sql = String.format("update t_mc_commonconf set fvalue='%s' where fid=612946159022900227",
				getWebLogString());

		Properties mcProperties = getPropertiesByDBInstance(mcDBInstance);
		exeSQl(sql, mcProperties);
	}

	/**
	 * Drop and create run in separate try blocks, so a failed DROP still lets CREATE run. Both
	 * failures are logged and swallowed, so the caller continues either way.
	 */
	private static void createDataSaveTable(DBInstance mcDBInstance) {
		try {
			String sql = String.format("DROP TABLE IF EXISTS t_mc_datasave");

			Properties mcProperties = getPropertiesByDBInstance(mcDBInstance);
			exeSQl(sql, mcProperties);
		} catch (Exception e) {
			logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		try { //创建新表
			String sql = getCreateDataSaveTableString();

			Properties mcProperties = getPropertiesByDBInstance(mcDBInstance);
			exeSQl(sql, mcProperties);
		} catch (Exception e) {
			logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		}

	}

	/**
	 * Uses MySQL/MariaDB DDL syntax (bigint(20), ENGINE = InnoDB, ROW_FORMAT), which matches the
	 * type "2" database chosen in executeUpdatingLogic.
	 */
	private static String getCreateDataSaveTableString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE t_mc_datasave  (");
		sb.append("  FID bigint(20) NOT NULL,");
		sb.append("  fkey varchar(100) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL DEFAULT ' ',");
		sb.append("  fvalue varchar(2000) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL DEFAULT ' ',");
		sb.append("  fdcid varchar(100) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL DEFAULT ' ',");
		sb.append("  fvalue_tag varchar(2000) CHARACTER SET utf8 COLLATE utf8_general_ci DEFAULT NULL,");
		sb.append("  PRIMARY KEY (FID) USING BTREE");
		sb.append(") ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci ROW_FORMAT = Dynamic;");

		return sb.toString();
	}

	/**
	 * Same pattern as saveWebDBLog, filling a different commonconf row with the service log
	 * configuration.
	 */
	private static void saveServiceDBLog(DBInstance mcDBInstance) {
		String sql = String.format("update t_mc_commonconf set fvalue='%s' where fid=612923093110752256",
				getServiceLogString());

		Properties mcProperties = getPropertiesByDBInstance(mcDBInstance);
		exeSQl(sql, mcProperties);
	}

	private static void saveCosmicEnvironmentInfo(DBInstance mcDBInstance, String currentDir, String zkUrl,
			String serviceUrl) {
		String staticPath = String.format("file://%s" + File.separator + "static-file-service", currentDir);
		String cqAppstoteUrl = String.format("file://%s" + File.separator + "apppackage-cosmic", currentDir);
		// The appstore URL fills both fpath and furl, and fid is inserted unquoted as a numeric
		// machine id. On Windows, a path such as C:\app becomes C:\\app in the SQL text, which
		// MySQL reads back as C:\app.
		String sql = String.format(
				"update  t_mc_environment  set fstatic_rs_path='%s',fappstoremachineid=%s,fstatic_rs_machineid=%s ,fpath='%s',furl='%s' ,fzkurl='%s',fserviceurl='%s' where fid=678095010368848896",
				staticPath, fid, fid, cqAppstoteUrl, cqAppstoteUrl, zkUrl, serviceUrl);
		// 路径中的反斜线在SQL字面量中需转义为双反斜线
		sql = sql.replaceAll("\\\\", "\\\\\\\\");
		Properties mcProperties = getPropertiesByDBInstance(mcDBInstance);
		exeSQl(sql, mcProperties);
	}

	/**
	 * Writes the MC tenant's connection data. All database rows are written first and the
	 * ZooKeeper node last, so if any save throws, the KDException propagates and the node is never
	 * written. The password is encoded with Encrypters for the tenant data, while saveDBData
	 * receives it in plain form and encodes it itself.
	 */
	private static void setMCDBSetting(String zkUrl, String dbInsatnce, DBInstance db) {
		String mcTenant = getMCTenantClustername();
		String mcClusterName = mcTenant;
		MCDBType mysql = MCDBType.MYSQL;
		String data = MCUtils.getTenantData(mysql.getType(), mysql.getType4Login(), db.getDbip(),
				Integer.parseInt(db.getDbport()), db.getDbuser(), Encrypters.encode(db.getDbpassword()),
				db.getDBInsatnce());

		// Tenant id and cluster segment are both "new-mc", giving key "mc.tenant.new-mc.data"
		// under root + "new-mc/config/common/prop/".
		String dbKey = String.format("mc.tenant.%s.data", mcTenant);
		String dbZKKey = getZKRootPath() + mcClusterName + CONFIG_COMMON_PROP + dbKey;
		System.setProperty(dbKey, data);
		System.setProperty("mc.type", "ZK");

		Properties mcProperties = getPropertiesByDBInstance(db);
		// Creates or refreshes the fixed connection row with FID 1 before any selfconf entries are
		// written.
		saveDBData(db.getDbport(), db.getDbpassword(), db.getDbtype(), db.getDbuser(), db.getDbip(), db.getDBInsatnce(),
				mcProperties);
		saveConfData("dbname", dbInsatnce, mcProperties);
		saveConfData("dbconnection", "1", mcProperties);

		gernerateMachine(db, mcProperties, fid);

		saveConfData("mcserviceurl", "http://" + db.getDbip() + ":" + getEnv(MC_PORT), mcProperties);
		saveConfData("attachmenthttpport", "8100", mcProperties);
		saveConfData("attachmentip", db.getDbip(), mcProperties);
		saveConfData("attachmenttcpport", "8765", mcProperties);
		saveConfData("attachmenturl", db.getDbip() + ":" + 8100, mcProperties);

		String currentDir = getCurrentDir();
		String mcAppstoteUrl = String.format("file://%s" + File.separator + "apppackage", currentDir);
		String staticPath = String.format("file://%s" + File.separator + "static-mc-service", currentDir);
		saveConfData("mcappstoremachine", fid, mcProperties);
		saveConfData("mcappstorepath", mcAppstoteUrl, mcProperties);
		saveConfData("mcstaticresourcemachine", fid, mcProperties);
		saveConfData("mcstaticresourcepath", staticPath, mcProperties);

		// One file URL is stored as both the patch warehouse URL and its path.
		String patchStore = String.format("file://%s" + File.separator + "patchwarehouse", currentDir);
		saveConfData("patchwarehouseurl", patchStore, mcProperties);
		saveConfData("patchwarehousepath", patchStore, mcProperties);
		saveConfData("patchwarehousemachine", fid, mcProperties);
		ZKUtils.setZkData(zkUrl, dbZKKey, data);
	}

	/**
	 * Used both as the tenant id inside "mc.tenant.%s.data" and as the cluster segment in
	 * ZooKeeper paths.
	 */
	private static String getMCTenantClustername() {
		return "new-mc";
	}

	/**
	 * Deletes any existing rows for the machine id before inserting, so a rerun does not collide
	 * on the primary key. Each statement is its own exeSQl call and transaction, so a failure
	 * partway through can leave the deletes applied without the inserts.
	 */
	private static void gernerateMachine(DBInstance mcDBInstance, Properties mcProperties, String fid) {
		String delSql = "delete from `t_mc_machine` where fid=" + fid;
		exeSQl(delSql, mcProperties);
		delSql = "delete from t_mc_machine_l where fid=" + fid;
		exeSQl(delSql, mcProperties);

		String sql = "INSERT INTO `t_mc_machine`(`FID`, `fnumber`, `fstatus`, `fcreatorid`, `fmodifierid`, `fenable`, `fcreatetime`, `fmodifytime`, `fmasterid`, `fip`, `fport`, `floginuser`, `floginpassword`) VALUES (619413166509558784, ' ', 'C', 14065, 13648, '1', '%s', '%s', 619413166509558784, '%s', 22, 'sampleuser', '')";
		// Both the create and modify times receive this formatted local timestamp string, e.g.
		// "2000-01-31 14:05:09" in shape.
		String now = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
		sql = String.format(sql, now, now, mcDBInstance.getDbip());
		exeSQl(sql, mcProperties);

		// Localized name row for the machine, with a literal FPKID and a blank name.
		sql = "INSERT INTO `t_mc_machine_l`(`FPKID`, `FID`, `FLocaleID`, `fname`) VALUES ('213124', 619413166509558784, 'zh_CN', ' ');";
		exeSQl(sql, mcProperties);
	}

	private static void setCQDBString(String zkUrl, DBInstance db, String cqTenant, String cosimicClusterName)
			throws Exception {
		String ip = db.getDbip();
		int port = Integer.parseInt(db.getDbport());
		MCDBType mysql = MCDBType.MYSQL;
		String dbCenter = MCUtils.getTenantData(mysql.getType(), mysql.getType4Login(), ip + ":" + port, db.getDbip(),
				Integer.parseInt(db.getDbport()), db.getDbuser(), Encrypters.encode(db.getDbpassword()),
				db.getDBInsatnce(), 679008189806542848L, StringUtils.getEmpty()).replaceAll("", "");
		String dbKey = String.format("mc.tenant.%s.data", cqTenant);
		String dbZKKey = getZKRootPath() + cosimicClusterName + CONFIG_COMMON_PROP + dbKey;

		System.setProperty(dbKey, dbCenter);
		System.setProperty("mc.type", "ZK");
		ZKUtils.setZkData(zkUrl, dbZKKey, dbCenter);
	}

	public static Properties getPropertiesByDBInstance(DBInstance instance) {
		if (instance == null || StringUtils.isEmpty(instance.getDbip())) {
			throw new KDException(LoginErrorCode.loginBizException, new Object[] {
					"The data center database fails to be obtained. Contact the system administrator to check the data." });
		}

		int dbType = Integer.parseInt(instance.getDbtype());
		String user = instance.getDbuser();
		String ip = instance.getDbip();
		String password = instance.getDbpassword();
		String port = instance.getDbport();
		String dbInstance = instance.getDBInsatnce();
		String driver = "";
		String url = "";
		if (dbType == 0) {
			driver = "oracle.jdbc.driver.OracleDriver";
			url = "jdbc:oracle:thin:@" + ip + ":" + port + ":" + dbInstance;
		} else if (dbType == 2) {
			boolean mairaDB = Boolean.valueOf(System.getProperty("datasource.mariadb", "true"));
			if (mairaDB) {
				driver = "org.mariadb.jdbc.Driver";
				url = "jdbc:mariadb://" + ip + ":" + port + "/" + dbInstance;
			} else {
				driver = "com.mysql.cj.jdbc.Driver";
				url = "jdbc:mysql://" + ip + ":" + port + "/" + dbInstance;
			}
		} else {
			driver = "org.postgresql.Driver";
			url = "jdbc:postgresql://" + ip + ":" + port + "/" + dbInstance;
		}
		Properties dbProperties = putDBInfo(driver, url, user, password);
		return dbProperties;
	}

	/**
	 * Properties extends Hashtable, so a null user or password makes setProperty throw
	 * NullPointerException.
	 */
	private static Properties putDBInfo(String driver, String url, String user, String password) {
		Properties props = new Properties();
		props.setProperty("driverClassName", driver);
		props.setProperty("url", url);
		props.setProperty("username", user);
		props.setProperty("password", password);
		props.setProperty("user", user);
		props.setProperty("password", password);
		return props;
	}

	/**
	 * Recomputed on every call from the configUrl setting; nothing is cached.
	 */
	public static String getZKRootPath() {
		String url = getZKUrl();
		return ZKFactory.getZkRootPath(url);
	}

	/**
	 * Reads "configUrl" from the environment or system properties and returns null if neither has
	 * it.
	 */
	public static String getZKUrl() {
		return getEnv("configUrl");
	}

	/**
	 * 保存自定义配置值
	 */
	private static void saveConfValue(Connection conn, long fid, String confValue) throws SQLException {
		if (conn != null) {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				String sql = "select fvalue from t_mc_selfconf where fid=?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fid);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					sql = "update t_mc_selfconf set fvalue=? where fid=?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, confValue);
					pstmt.setLong(2, fid);
					pstmt.execute();
				} else {
					sql = "insert into t_mc_selfconf(fid,fvalue)  values(?,?)";
					pstmt = conn.prepareStatement(sql);
					pstmt.setLong(1, fid);
					pstmt.setString(2, confValue);

					pstmt.execute();
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (Exception e) {
						logger.error(e);
					}
				}
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}
	}

	/**
	 * 保存公共配置值
	 */
	private static void saveCommonConfValue(Connection conn, long fid, String confValue) throws SQLException {
		if (conn != null) {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				String sql = "select fvalue from t_mc_commonconf where fid=?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fid);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					sql = "update t_mc_commonconf set fvalue=? where fid=?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, confValue);
					pstmt.setLong(2, fid);
					pstmt.execute();
				} else {
					sql = "insert into t_mc_commonconf(fid,fvalue)  values(?,?)";
					pstmt = conn.prepareStatement(sql);
					pstmt.setLong(1, fid);
					pstmt.setString(2, confValue);

					pstmt.execute();
				}

			} catch (SQLException e) {
				throw e;
			} finally {

				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (Exception e) {
						logger.error(e);
					}
				}
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}
	}

	/**
	 * 按配置名保存自定义配置值，配置名不存在时新增
	 */
	public static void saveConfData(String confName, String confValue, Properties dataBaseProperties) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";
		try {
			if (dataBaseProperties == null) {
				throw new KDException(LoginErrorCode.loginBizException, new Object[] { DATA_CENTER_CONFIG_ERROR });
			}
			conn = MCDBUtil.getConnection(dataBaseProperties);
			long fid = getFidByKey(conn, confName);
			if (fid != 0) {
				saveConfValue(conn, fid, confValue);
			} else {
				fid = Long.parseLong(StringUtils.randomNumber(15));
				sql = "INSERT INTO t_mc_selfconf(FID, fvalue) VALUES (?, ?)";

				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fid);
				pstmt.setString(2, confValue);

				pstmt.execute();
				sql = "INSERT INTO t_mc_selfconf_l(FPKID, FID, FLocaleID, fkey) VALUES (?, ?, 'zh_CN', ?)";

				String pkId = StringUtils.randomWord(12);
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, pkId);
				pstmt.setLong(2, fid);
				pstmt.setString(3, confName);

				pstmt.execute();
			}

		} catch (ClassNotFoundException e) {
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass, new Object[] { UNLOAD_DB_DRIVER });
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { DATABASE_CONFIG_OR_TABLE_ERROR + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { DATABASE_CONFIG_OR_TABLE_ERROR + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		} finally {
			cleanup(rs, pstmt, conn);
		}
	}

	/**
	 * @param dbPort
	 *            数据库端口
	 * @param dbPassword
	 *            数据库密码
	 * @param dbType
	 *            数据库类型
	 * @param dbUser
	 *            数据库用户
	 * @param dbHost
	 *            数据库IP
	 * @param dbInsatnce
	 *            数据库名
	 * @param dataBaseProperties
	 *            系统库配置
	 */
	public static void saveDBData(String dbPort, String dbPassword, String dbType, String dbUser, String dbHost,
								  String dbInsatnce, Properties dataBaseProperties) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean Succeed = false;
		try {
			if (dataBaseProperties == null) {
				throw new KDException(LoginErrorCode.loginBizException, new Object[] { DATA_CENTER_CONFIG_ERROR });
			}
			conn = MCDBUtil.getConnection(dataBaseProperties);
			conn.setAutoCommit(false);
			String sql = "select * from t_mc_dbconnection where fid=1";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				sql = "UPDATE t_mc_dbconnection SET  fstatus = 'C', fcreatorid = 13648, fmodifierid = 14065, fenable = '1',  fmodifytime = ?, fmasterid = 603561364304233472, fip = ?, fpassword = ?, fusername = ?, fdbtype =?, fport = ?, fconnectstatus = '1',  finstancename = ' ', finstancename_enp = NULL WHERE FID = 1; ";

				pstmt = conn.prepareStatement(sql);
				pstmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
				pstmt.setString(2, dbHost);
				pstmt.setString(3, Encrypters.encode(dbPassword));
				pstmt.setString(4, dbUser);
				pstmt.setString(5, getDBType(dbType));
				pstmt.setInt(6, Integer.parseInt(dbPort));
				pstmt.execute();
			} else {
				sql = "INSERT INTO t_mc_dbconnection(FID, fnumber, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, fip, fpassword, fusername, fdbtype, fport, fconnectstatus, finstancename, finstancename_enp) VALUES (1, 'mc_DB', 'C', 13648, 14065, '1', ?, ?, 1, ?, ?, ?, ?, ?, '1',  ' ', NULL);";
				pstmt = conn.prepareStatement(sql);
				pstmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
				pstmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
				pstmt.setString(3, dbHost);
				pstmt.setString(4, Encrypters.encode(dbPassword));
				pstmt.setString(5, dbUser);
				pstmt.setString(6, getDBType(dbType));
				pstmt.setInt(7, Integer.parseInt(dbPort));
				pstmt.execute();
				sql = "INSERT INTO t_mc_dbconnection_l(FPKID, FID, FLocaleID,fname) VALUES (1, 1, 'zh_CN', 'mc_DB')";
				pstmt = conn.prepareStatement(sql);

				pstmt.execute();
			}

			conn.commit();
			Succeed = true;
		} catch (ClassNotFoundException e) {
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass, new Object[] { UNLOAD_DB_DRIVER });
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { DATABASE_CONFIG_OR_TABLE_ERROR + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { DATABASE_CONFIG_OR_TABLE_ERROR + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		} finally {
			try {
				if (conn != null && !Succeed) {
					conn.rollback();
				}
			} catch (Exception e) {
				logger.error(e);
			}
			cleanup(rs, pstmt, conn);
		}
	}

	/**
	 * 执行SQL
	 *
	 * @param sql
	 * @param dataBaseProperties
	 */
	public static void exeSQl(String sql, Properties dataBaseProperties) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean Succeed = false;
		try {
			if (dataBaseProperties == null) {
				throw new KDException(LoginErrorCode.loginBizException, new Object[] { DATA_CENTER_CONFIG_ERROR });
			}
			conn = MCDBUtil.getConnection(dataBaseProperties);
			conn.setAutoCommit(false);
			if (!StringUtils.isEmpty(sql) && !SecurityUtils.containsSqlInjection(sql)) {
				pstmt = conn.prepareStatement(sql);
				pstmt.execute();
				conn.commit();
				Succeed = true;
			} else {
				logger.info("exeSQl--containsSqlInjection:" + sql);
			}

		} catch (ClassNotFoundException e) {
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass, new Object[] { UNLOAD_DB_DRIVER });
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { DATABASE_CONFIG_OR_TABLE_ERROR + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { DATABASE_CONFIG_OR_TABLE_ERROR + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		} finally {
			try {
				if (conn != null && !Succeed) {
					conn.rollback();
				}
			} catch (Exception e) {
				logger.error(e);
			}
			cleanup(rs, pstmt, conn);
		}
	}

	/**
	 * 数据库连接清理
	 *
	 * @param rs
	 *            ResultSet
	 * @param stmt
	 *            Statement
	 * @param cn
	 *            db connection
	 */
	public static void cleanup(ResultSet rs, Statement stmt, Connection cn) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
				logError(e);
			}

			rs = null;
		}

		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
				logError(e);
			}

			stmt = null;
		}

		if (cn != null) {
			try {
				cn.close();
			} catch (Exception e) {
				logError(e);
			}

			cn = null;
		}
	}

	/**
	 * Logs the full stack trace text at info level, not error.
	 */
	public static void logError(Exception e) {
		logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
	}

	/**
	 * Only "1" gives "oracle"; "2", null and every other value give "mysql".
	 */
	private static String getDBType(String dbType) {
		String returnType = "mysql";
		if ("1".equals(dbType)) {
			returnType = "oracle";
		} else if ("2".equals(dbType)) {
			returnType = "mysql";
		}
		return returnType;
	}

	/**
	 * Returns the fid of the first row whose fkey matches, or 0 when there is no match or the
	 * connection is null. saveConfData relies on this 0 sentinel to decide whether to insert.
	 */
	private static long getFidByKey(Connection conn, String confName) throws SQLException {
		long fid = 0;
		if (conn != null) {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				String sql = "select fid from t_mc_selfconf_l  where fkey=?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, confName);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					fid = rs.getLong("fid");
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (Exception e) {
						logger.error(e);
					}
				}
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}
		return fid;
	}

	/**
	 * Full key suffix for the two-argument setCQKeyValue, giving root +
	 * "cosmic/config/mservice/prop/log.config".
	 */
	private static String getServiceLogKey() {
		return "/config/mservice/prop/log.config";
	}

	/**
	 * Builds a logback configuration as one string without line breaks. The root logger writes to
	 * the rolling file and console appenders, and only the AccountUtils logger uses the kafka
	 * appender. The {{clusterName}} and {{log.kafka.ip_port}} placeholders are written literally.
	 * The string must stay free of single quotes because saveServiceDBLog embeds it in a quoted
	 * SQL literal.
	 */
	private static String getServiceLogString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("<!--30 seconds  scan=\"true\" scanPeriod=\"1 minutes\" -->");
		sb.append("<configuration>");
		sb.append("    <property name=\"LOG_HOME\" value=\"../logs\"/>");
		sb.append("");
		sb.append(
				"    <appender name=\"metric\" class=\"kd.bos.metric.instruments.logback.MetricAppender\">");
		sb.append("   </appender>");
		sb.append("    <appender name=\"stdot\" class=\"ch.qos.logback.core.ConsoleAppender\">");
		sb.append("        <layout class=\"ch.qos.logback.classic.PatternLayout\">");
		sb.append(PATTERN_D_HH_MM_SS_THREAD_LEVEL_LOGGER_M_L_M_N_PATTERN);
		sb.append("        </layout>");
		sb.append(APPENDER);
		sb.append("");
		sb.append("");
		sb.append("    <appender name=\"kafka\" class=\"kd.bos.logging.console.slf4j.logback.KafkaAppender\">");
		sb.append("        <topic>{{clusterName}}-log</topic>");
		sb.append("        <brokerList>{{log.kafka.ip_port}}</brokerList>");
		sb.append("        <compressionType>none</compressionType>");
		sb.append("        <syncSend>false</syncSend>");
		sb.append(
				"        <keySerializerClass>org.apache.kafka.common.serialization.StringSerializer</keySerializerClass>");
		sb.append(
				"        <valueSerializerClass>org.apache.kafka.common.serialization.StringSerializer</valueSerializerClass>");
		sb.append(APPENDER);
		sb.append("");
		sb.append("");
		sb.append("    <appender name=\"file\" class=\"ch.qos.logback.core.rolling.RollingFileAppender\">");
		sb.append(
				"        <rollingPolicy class=\"ch.qos.logback.core.rolling.TimeBasedRollingPolicy\">");
		sb.append(
				"            <FileNamePattern>${LOG_HOME}/log.%d{yyyy-MM-dd}(%i).log</FileNamePattern>");
		sb.append("            <cleanHistoryOnStart>true</cleanHistoryOnStart>");
		sb.append("            <maxHistory>5</maxHistory>");
		sb.append("            <TimeBasedFileNamingAndTriggeringPolicy "
				+ "class=\"ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP\">");
		sb.append("                <MaxFileSize>10MB</MaxFileSize>");
		sb.append("            </TimeBasedFileNamingAndTriggeringPolicy>");
		sb.append("        </rollingPolicy>");
		sb.append("        <encoder>");
		sb.append("            <charset>utf-8</charset>");
		sb.append(PATTERN_D_HH_MM_SS_THREAD_LEVEL_LOGGER_M_L_M_N_PATTERN);
		sb.append("        </encoder>");
		sb.append("        <append>false</append>");
		sb.append("        <prudent>false</prudent>");
		sb.append(APPENDER);
		sb.append("");
		sb.append(
				"    <logger name=\"org.apache\" additivity=\"false\"  level=\"ERROR\">");
		sb.append(APPENDER_REF_REF_STDOT);
		sb.append(APPEND_LOGGER);
		sb.append(
				"    <logger name=\"org.javaswift.joss.command.impl.core.AbstractCommand\" additivity=\"false\"  level=\"OFF\">");
		sb.append(APPENDER_REF_REF_STDOT);
		sb.append(APPEND_LOGGER);
		sb.append("    ");
		sb.append(
				"   <logger name=\"kd.bos.dc.utils.AccountUtils\" additivity=\"false\"  level=\"ERROR\">");
		sb.append("        <appender-ref ref=\"kafka\" />");
		sb.append(APPEND_LOGGER);
		sb.append("");
		sb.append("");
		sb.append("    <root level=\"INFO\">");
		sb.append("");
		sb.append("        ");
		sb.append("        <appender-ref ref=\"file\" />");
		sb.append(APPENDER_REF_REF_STDOT);
		sb.append("");
		sb.append("    </root>");
		sb.append("");
		sb.append("</configuration>");

		return sb.toString();
	}

	private static String getWebLogkey() {
		return "/config/web/prop/log.config";
	}

	/**
	 * Same structure as the service configuration, with these differences: the file names use
	 * "-(%i)", the report appender and a duplicate file reference sit inside XML comments, and
	 * org.apache is the only named logger. Like the service version, it must contain no single
	 * quotes for saveWebDBLog.
	 */
	private static String getWebLogString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("<!--30 seconds  scan=\"true\" scanPeriod=\"1 minutes\" -->");
		sb.append("<configuration>");
		sb.append("    <property name=\"LOG_HOME\" value=\"../logs\"/>");
		sb.append("");
		sb.append(
				"    <appender name=\"metric\" class=\"kd.bos.metric.instruments.logback.MetricAppender\">");
		sb.append("   </appender>");
		sb.append("    <appender name=\"stdot\" class=\"ch.qos.logback.core.ConsoleAppender\">");
		sb.append("        <layout class=\"ch.qos.logback.classic.PatternLayout\">");
		sb.append(PATTERN_D_HH_MM_SS_THREAD_LEVEL_LOGGER_M_L_M_N_PATTERN);
		sb.append("        </layout>");
		sb.append(APPENDER);
		sb.append("");
		sb.append("    <appender name=\"kafka\" class=\"kd.bos.logging.console.slf4j.logback.KafkaAppender\">");
		sb.append("        <topic>{{clusterName}}-log</topic>");
		sb.append("        <brokerList>{{log.kafka.ip_port}}</brokerList>");
		sb.append("        <compressionType>none</compressionType>");
		sb.append("        <syncSend>false</syncSend>");
		sb.append(
				"        <keySerializerClass>org.apache.kafka.common.serialization.StringSerializer</keySerializerClass>");
		sb.append(
				"        <valueSerializerClass>org.apache.kafka.common.serialization.StringSerializer</valueSerializerClass>");
		sb.append(APPENDER);
		sb.append("");
		sb.append("    <appender name=\"file\" class=\"ch.qos.logback.core.rolling.RollingFileAppender\">");
		sb.append(
				"        <rollingPolicy class=\"ch.qos.logback.core.rolling.TimeBasedRollingPolicy\">");
		sb.append("            <FileNamePattern>${LOG_HOME}/log.%d{yyyy-MM-dd}-(%i).log</FileNamePattern>");
		sb.append("            <cleanHistoryOnStart>true</cleanHistoryOnStart>");
		sb.append("            <maxHistory>5</maxHistory>");
		sb.append("            <TimeBasedFileNamingAndTriggeringPolicy "
				+ "class=\"ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP\">");
		sb.append("                <MaxFileSize>10MB</MaxFileSize>");
		sb.append("            </TimeBasedFileNamingAndTriggeringPolicy>");
		sb.append("        </rollingPolicy>");
		sb.append("        <encoder>");
		sb.append("            <charset>utf-8</charset>");
		sb.append(PATTERN_D_HH_MM_SS_THREAD_LEVEL_LOGGER_M_L_M_N_PATTERN);
		sb.append("        </encoder>");
		sb.append("        <append>false</append>");
		sb.append("        <prudent>false</prudent>");
		sb.append(APPENDER);
		sb.append("<!--");
		sb.append("        <appender name=\"report\" class=\"kd.bos.logging.logback.report.ExceptionReportAppender\">");
		sb.append("        ");
		sb.append("    </appender>");
		sb.append("-->");
		sb.append("    <logger name=\"org.apache\" additivity=\"false\"  level=\"ERROR\">");
		sb.append(APPENDER_REF_REF_STDOT);
		sb.append(APPEND_LOGGER);
		sb.append("");
		sb.append("    <root level=\"INFO\">");
		sb.append("");
		sb.append("        <!--<appender-ref ref=\"file\" />-->");
		sb.append("        <appender-ref ref=\"file\" />");
		sb.append("\t\t <appender-ref ref=\"stdot\" />");
		sb.append("        <!--<appender-ref ref=\"report\" />-->");
		sb.append("");
		sb.append("    </root>");
		sb.append("");
		sb.append("</configuration>");

		return sb.toString();
	}
}
