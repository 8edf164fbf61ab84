/*
 * Serves the management-center initialization panel over HTTP. dbSetting turns the "type"
 * parameter into a call to the public method of that name on this class. Every type except doAuth
 * must first pass a token check that is tied to the current ZooKeeper tenant settings. The read
 * steps return a draft cached in ZooKeeper, or else fall back to live ZooKeeper nodes or the
 * database. doNext validates each step and caches it, doConfirm merges the drafts, and doSetting
 * creates the database, saves the settings to it, writes ZooKeeper nodes, then drops the token and
 * the drafts. Every reply is JSON carrying an errorcode field.
 */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.emun.MCDBType;
import kd.bos.login.mc.exception.MCInitException;
import kd.bos.login.mc.model.Database;
import kd.bos.login.mc.service.MCService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MCUtils;
import kd.bos.login.utils.MQUtils;
import kd.bos.login.utils.ZKUtils;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

/**
 * @Description MC服务端动作类
 *
 */ 
public class MCServerAction {
	/* mcinit接口参数 */
	// 调用类型
	private static final String PARAM_TYPE = "type";
	/**
	 * Names the step whose draft doNext stores; it and "type" are the two parameters left out of
	 * the stored data.
	 */
	private static final String PARAM_CONF_TYPE = "conf";
	private static final String PARAM_SESSION_ID = "sessionId";
	/**
	 * The only type that dbSetting dispatches without checkAuthenticated, so the password check
	 * can run before any token exists.
	 */
	private static final String TYPE_AUTH = "doAuth";

	// bos-login
	private static final String BOS_LOGIN = "bos-login";

	// 默认返回码
	private static final String DEFAULT_ERROR_CODE = "0";
	/**
	 * success writes this as errorcode; the string form of error writes DEFAULT_ERROR_CODE through
	 * LoginUtils instead.
	 */
	private static final String DEFAULT_SUCCESS_CODE = "100";
	/**
	 * Carried by the MCInitException that checkAuthenticated throws when the token is missing or
	 * does not match.
	 */
	private static final String DEFAULT_NO_AUTH_CODE = "400";

	// 默认数据库错误认证次数
	private static final int DEFAULT_AUTH_TIME = 5;
	// 分隔符
	private static final String ENTER_SEP = "\n";
	/**
	 * Separates key from value in "key=value" property lines; getEs splits on the first one only,
	 * so a value may itself contain '='.
	 */
	private static final String PARAM_SEP = "=";
	private static final String REDIS_URL_SEP = ":";
	/**
	 * Splits a Redis address from its password, as in "h:6379/p": the address is "h:6379" and the
	 * password is "p".
	 */
	private static final String REDIS_PWD_SEP = "/";
	/**
	 * Joins two parts with a colon, giving either "host:port" or "model:url".
	 */
	private static final String FORMAT_S_S = "%s:%s";
	
	/* 面板url */
	// 获取面板url
	private static final String KEY_URL = "doUrl";
	// 面板url名称
	private static final String URL_INFO = "mcserviceurl";
	// 用户来源类型
	private static final String LOGIN_USER_TYPE = "usersourcetype";
	// sso插件类名
	private static final String LOGIN_SSO_PLUGIN = "ssoplugin";
	// mc_init_sso配置标记
	private static final String LOGIN_CONFIG_ENABLE = "mc_init_sso";

	/* 数据库 */
	// 获取数据库
	private static final String KEY_DATABASE = "doDatabase";
	// 数据库类型
	private static final String DB_TYPE = "dbtype";
	// 服务地址
	private static final String DB_HOST = "dbhost";
	// 服务端口
	private static final String DB_PORT = "dbport";
	// 数据库名称
	private static final String DB_INSTANCE = "dbinstance";
	// 连接用户
	private static final String DB_USER = "dbuser";
	// 连接密码
	private static final String DB_PWD = "dbpassword";

	// 实例所用的数据库,非前端参数
	private static final String DB_NAME = "dbname";

	// 实例数据库链接,非前端参数
	private static final String DB_CONNECTION = "dbconnection";

	/* Redis */
	// 设置redis
	private static final String KEY_REDIS = "doRedis";
	// redis模式
	private static final String REDIS_MODEL = "redismodel";
	// redis地址
	private static final String REDIS_URL = "redisurl";
	// redis密码
	private static final String REDIS_PWD = "redispassword";
	// 服务地址
	private static final String REDIS_HOST = "redishost";
	// 连接端口
	private static final String REDIS_PORT = "redisport";

	/* MQ */
	private static final String KEY_MQ = "doMq";
	// MQ类型
	private static final String MQ_TYPE = "mqtype";
	// MQ地址
	private static final String MQ_HOST = "mqhost";
	// MQ端口
	private static final String MQ_PORT = "mqport";
	// MQ用户
	private static final String MQ_USER = "mquser";
	// MQ密码
	private static final String MQ_PWD = "mqpassword";
	// VHost
	private static final String MQ_V_HOST = "mqvhost";
	// MQIP
	private static final String MQ_IP = "mqip";

	/* es */
	private static final String KEY_ES = "doEs";
	// es
	private static final String ES_URL = "esurl";
	// es用户
	private static final String ES_USERNAME = "esusername";
	// es密码
	private static final String ES_PWD = "espassword";
	// log-es
	private static final String LOG_ES = "logesurl";
	// log-kafka
	private static final String LOG_KAFKA = "logkafkaurl";
	// 系统库实例的路由标识
	private static final String MC_ROUTE_KEY = "sys";

	// MQ连接超时（ms）
	private static final int CONNECTION_TIMEOUT = 3000;

	// 日志对象
	private static final Log LOGGER = LogFactory.getLog(MCServerAction.class);

	/**
	 * MC面板服务数据库配置统一入口
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void dbSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing type makes getDeclaredMethod throw NullPointerException, which the last catch
		// turns into a stack-trace message.
		String type = request.getParameter(PARAM_TYPE);
		try {
			// 认证
			if (!TYPE_AUTH.equals(type)) {
				// Skipped for doAuth only; a failure here is an MCInitException caught directly by
				// the first catch, so its code (such as 400) is kept.
				checkAuthenticated(request);
			}
			// Only methods declared with exactly (HttpServletRequest, HttpServletResponse) can be
			// found; the private helpers here take other parameters, so naming them gives
			// NoSuchMethodException.
			Method method = this.getClass().getDeclaredMethod(type, HttpServletRequest.class, HttpServletResponse.class);
			// Anything the target throws arrives wrapped in InvocationTargetException, which is
			// why the third catch unwraps it.
			method.invoke(this, request, response);
		} catch (MCInitException e) {
			error(response, e);
		} catch (NoSuchMethodException e) {
			// 异常无对应处理
			error(response, String.format(ResManager.loadKDString("未知的请求类型：%s", "MCServerAction_0", BOS_LOGIN, new Object[0]), type));
		} catch (InvocationTargetException e) {
			// MCInitException keeps its own code and message; any other cause is reported through
			// error code "0" with its message only.
			Throwable exception = e.getTargetException();
			if (exception instanceof MCInitException) {
				error(response, (MCInitException) exception);
			} else {
				error(response, exception.getMessage());
			}
		} catch (Exception e) {
			// Reflection failures other than a missing method, such as a null type, are reported
			// with the full stack trace text.
			error(response, ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

	/**
	 * 认证
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void doAuth(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 校验密码
		String dbPsd = request.getParameter(DB_PWD);
		// Rejected before any ZooKeeper read, so an empty password never counts as a failed
		// attempt.
		if (StringUtils.isEmpty(dbPsd)) {
			throw new MCInitException(ResManager.loadKDString("请输入数据库密码。", "MCServerAction_1", BOS_LOGIN, new Object[0]));
		}
		// The client sends the password Base64-encoded; an invalid encoding throws
		// IllegalArgumentException, which dbSetting reports by its message.
		byte[] psd = Base64.getDecoder().decode(dbPsd);
		JSONObject settings = getDBSettingsFromZK(request);
		// An empty result means the tenant data has no instancelist, so nothing has been
		// initialized and no token is stored.
		if (settings.isEmpty()) {
			success(response, ResManager.loadKDString("未初始化MC，无需认证", "MCServerAction_2", BOS_LOGIN, new Object[0]));
			return;
		}
		// The same key holds the failure counter while attempts fail and the encrypted password
		// once one succeeds.
		String tokenKey = getTokenKey(settings, request);
		int authTimes = getAuthTimes(tokenKey);
		// Locking is checked before comparing, so after five stored failures even the right
		// password is refused.
		if (authTimes >= DEFAULT_AUTH_TIME) {
			throw new MCInitException(ResManager.loadKDString("身份认证已锁定，请联系管理员", "MCServerAction_3", BOS_LOGIN, new Object[0]));
		}
		String pdFromZK = settings.getString(DB_PWD);
		String pdDecrypted = Encrypters.decode(pdFromZK);
		// 密码错误：统计错误次数
		if (!Arrays.equals(psd, pdDecrypted.getBytes())) {
			// Example: a stored count of 3 becomes 4, and the message reports 1 attempt left; a
			// stored count of 4 becomes 5 and locks.
			authTimes = getAuthTimes(tokenKey) + 1;
			// The counter is saved as a decimal string, which getAuthTimes parses back.
			MCService.setMCInitToken(tokenKey, String.valueOf(authTimes));
			if (authTimes >= DEFAULT_AUTH_TIME) {
				throw new MCInitException(ResManager.loadKDString("身份认证已锁定，请联系管理员", "MCServerAction_3", BOS_LOGIN, new Object[0]));
			} else {
				int restChances = (DEFAULT_AUTH_TIME - authTimes);
				throw new MCInitException(
						String.format(ResManager.loadKDString("数据库密码错误，请重试。（仍可尝试%s次）", "MCServerAction_4", BOS_LOGIN, new Object[0]), restChances));
			}
		}
		// 认证通过：设置token
		MCService.setMCInitToken(tokenKey, Encrypters.encode(new String(psd)));
		// Clears the decoded byte array once the token has been built from it.
		Arrays.fill(psd, (byte) 0);
		// Drops all step drafts so the panel starts again from live values after signing in.
		MCService.removeZKCache();
		success(response, ResManager.loadKDString("认证成功", "MCServerAction_5", BOS_LOGIN, new Object[0]));
	}

	public void doUrl(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 返回zk中缓存的doUrl
		JSONObject res = MCService.getZKCache(KEY_URL);
		if (res.isEmpty()) {
			// 初次进入返回默认数据
			String scheme = request.getScheme();
			String localAddr = request.getLocalAddr();
			String localPort = String.valueOf(request.getLocalPort());
			String url = scheme + "://" + localAddr + ":" + localPort;
			res.put(URL_INFO, url);
			// Boolean.getBoolean is true only when the JVM system property mc_init_sso equals
			// "true", ignoring case.
			if (Boolean.getBoolean(LOGIN_CONFIG_ENABLE)) {
				// Copies the user-source type and SSO plugin from tenant data; keys absent there
				// are put as null.
				res.putAll(getDCSettingsFromZK(request, LOGIN_USER_TYPE, LOGIN_SSO_PLUGIN));
			}
		}
		success(response, res.toJSONString());
	}

	public void doDatabase(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 返回zk中缓存的doDatabase
		JSONObject res = MCService.getZKCache(KEY_DATABASE);
		if (res.isEmpty()) {
			// 读取zk的各租户的配置，返回sys标签下的数据库配置
			res = getDBSettingsFromZK(request);
		}
		// 移除数据库密码
		res.remove(DB_PWD);
		success(response, res.toJSONString());
	}

	public void doTestDatabase(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Database is built from the request parameters and marked as a test connection.
		Database database = new Database(request);
		database.setTestConnection(true);
		// Only whether this call throws matters here; the returned configs are discarded and any
		// failure reaches the client through dbSetting.
		MCService.getSelfConfigs(database, URL_INFO);
		success(response, StringUtils.getEmpty());
	}

	public void doMq(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 返回zk中缓存的doMq
		JSONObject res = MCService.getZKCache(KEY_MQ);
		if (!res.isEmpty()) {
			success(response, res.toJSONString());
			return;
		}
		try {
			// A ZooKeeper failure is only logged; res then stays the empty cache object, which
			// triggers the database fallback below.
			res = getMq(MCService.getZKUrl());
		} catch (Exception e) {
			LOGGER.info("get mq from zk error: " + e.getMessage());
		}
		// 获取不到则查询数据库
		if (res.isEmpty()) {
			// Neither source reads the MQ password, so the returned form never carries one.
			res = getMq(new Database());
		}
		success(response, res.toJSONString());

	}

	public void doRedis(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 返回zk中缓存的doRedis
		JSONObject res = MCService.getZKCache(KEY_REDIS);
		if (!res.isEmpty()) {
			success(response, res.toJSONString());
			return;
		}
		try {
			// Same order as doMq: cached draft, then ZooKeeper, then the database when ZooKeeper
			// gives nothing.
			res = getRedis(MCService.getZKUrl());
		} catch (Exception e) {
			LOGGER.info("get redis from zk error: " + e.getMessage());
		}
		// 获取不到则查询数据库
		if (res.isEmpty()) {
			res = getRedis(new Database());
		}
		success(response, res.toJSONString());
	}

	public void doEs(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 返回zk中缓存的doEs
		JSONObject res = MCService.getZKCache(KEY_ES);
		if (!res.isEmpty()) {
			success(response, res.toJSONString());
			return;
		}
		try {
			// There is no database fallback for this step; on error the empty object is returned.
			res = getEs(MCService.getZKUrl());
		} catch (Exception e) {
			LOGGER.info("get es from zk error: " + e.getMessage());
		}
		success(response, res.toJSONString());
	}

	public void doNext(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 配置
		String confType = request.getParameter(PARAM_CONF_TYPE);
		if (StringUtils.isEmpty(confType)) {
			// 未指定配置类型
			throw new MCInitException(ResManager.loadKDString("未指定配置数据类型", "MCServerAction_6", BOS_LOGIN, new Object[0]));
		}
		JSONObject data = new JSONObject();
		// Every parameter except type and conf is copied into the draft under its own name.
		Enumeration<String> params = request.getParameterNames();
		while (params.hasMoreElements()) {
			String name = params.nextElement();
			// 排除参数
			if (PARAM_CONF_TYPE.equals(name) || PARAM_TYPE.equals(name)) {
				continue;
			}
			String val = request.getParameter(name);
			// Any name containing "password" (dbpassword, mqpassword, redispassword, espassword)
			// is Base64-decoded, so the draft holds the decoded text.
			if (name.contains("password")) {
				val = new String(Base64.getDecoder().decode(val));
			}
			// The plugin class must load in this JVM; if it does not, the message is "doNext#"
			// followed by the class name.
			if (LOGIN_SSO_PLUGIN.equals(name) && StringUtils.isNotEmpty(val)) {
				try {
					Class.forName(val);
				} catch (Exception e) {
					throw new MCInitException("doNext#" + val);
				}
			}
			data.put(name, val);
		}
		// 验证合法性
		boolean isDatabase = KEY_DATABASE.equals(confType);
		// The database step is only checked, through a connection attempt; it is not written to
		// the draft cache below.
		if (isDatabase) {
			Database database = new Database(request);
			MCService.getSelfConfigs(database, URL_INFO);
		}
		// In single mode neither MQ nor Redis is tested, and an MQ type other than "rabbitmq" is
		// never tested.
		if (!LoginUtils.isMCSingleMode()) {
			if (KEY_MQ.equals(confType)) {
				String mqType = data.getString(MQ_TYPE);
				if ("rabbitmq".equals(mqType)) {
					checkMQ(data);
				}
			} else if (KEY_REDIS.equals(confType)) {
				checkRedis(data);
			}
		}

		// 缓存至zk
		if (!isDatabase) {
			// Replaces the whole draft for this step; the doConfirm and doSetting helpers read
			// these drafts by the same step key.
			MCService.setZKCache(confType, data);
		}
		// The data field is null on success; no content is echoed back.
		success(response, null);
	}

	public void doConfirm(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// An empty key returns every draft, keyed by step, and each value is cast to JSONObject.
		JSONObject info = MCService.getZKCache(StringUtils.getEmpty());
		JSONObject res = new JSONObject();
		for (Map.Entry<String, Object> e : info.entrySet()) {
			JSONObject cnf = (JSONObject) e.getValue();
			// Fields are flattened into one object, so when two steps share a field name, the step
			// merged last wins.
			res.putAll(cnf);
		}
		success(response, res.toJSONString());
	}

	public void doSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// 0.设置替换配置
			MCService.setReplaceConfigs();
			// 1.初始化库
			dbInitExecutor();
			// 2.数据库保存
			dbSaveExecutor();
			// 3.zk写入
			JSONObject settings = getDBSettingsFromZK(request);
			String tenantCode = RevProxyUtil.getTenantCode(request);
			settings.put("tenantCode", tenantCode);
			// Uses accountId and tenantCode from these settings to build the tenant data node.
			zkSendExecutor(settings);
			// 4.设置无效
			invalidAuthentication(settings, request);
			MCService.removeZKCache();
			success(response, StringUtils.getEmpty());
		} catch (Exception e) {
			String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
			LOGGER.error(msg);
			throw new MCInitException(msg);
		}
	}

	/**
	 * 数据库初始化
	 */
	private static void dbInitExecutor() {
		Database db = new Database();
		// The create flags are read after this probe; the connection is then closed and made
		// writeable before any DDL runs.
		MCService.getSelfConfigs(db, URL_INFO);
		boolean needCreateDB = db.isNeedCreateDB();
		boolean needCreateTB = db.isNeedCreateTB();
		db.close();
		db.setWriteable();
		String instance = db.getInstance();
		// 建库
		if (needCreateDB) {
			LOGGER.info("dbInitExecutor#" + instance);
			String defaultInstance = StringUtils.getEmpty();
			// PostgreSQL needs an existing database to connect to before CREATE DATABASE, so it
			// switches to "postgres"; other types use an empty instance.
			if (db.getType().equals(MCDBType.PG)) {
				defaultInstance = "postgres";
			}
			db.setInstance(defaultInstance);
			db.execute("create database " + instance);
		}
		// 建表
		if (needCreateTB) {
			LOGGER.info("dbInitExecutor#" + instance);
			try {
				// The table script runs against the target instance; a failure is logged and
				// rethrown with the table-creation message.
				db.exeSqlFile(instance);
			} catch (Exception e) {
				LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				throw new MCInitException(ResManager.loadKDString("建表失败：", "MCServerAction_9", BOS_LOGIN, new Object[0]), e);
			}
		}
	}

	/**
	 * 保存配置至库中
	 */
	private static void dbSaveExecutor() {
		Database database = new Database();
		// Writes happen in one transaction: commit at the end, explicit rollback only on
		// MCInitException, and close in every case.
		database.setWriteable();
		try {
			database.connect(false);
			LOGGER.info("dbSaveExecutor...");
			MCService.saveDbConnection(database);
			LOGGER.info("dbSaveExecutor...");
			// 保存核心配置至数据库
			JSONObject cfs = new JSONObject();
			// 接入域
			JSONObject data = MCService.getZKCache(KEY_URL);
			// The access URL comes from the URL step draft and is also saved below as the common
			// "mc.server.url" setting.
			String url = data.getString(URL_INFO);
			cfs.put(URL_INFO, url);
			cfs.put(DB_NAME, database.getInstance());
			// dbconnection is stored as the string "1".
			cfs.put(DB_CONNECTION, String.valueOf(1));
			// MQ
			JSONObject mq = MCService.getZKCache(KEY_MQ);
			// Copies every MQ draft field, including mqpassword as decoded by doNext; mqip mirrors
			// mqhost, which getMq(Database) uses when mqhost is empty.
			cfs.putAll(mq);
			cfs.put(MQ_IP, mq.get(MQ_HOST));

			// Redis
			JSONObject redis = MCService.getZKCache(KEY_REDIS);
			cfs.put(REDIS_MODEL, redis.getString(REDIS_MODEL));
			// 保存至DB时，对密码自动加密
			cfs.put(REDIS_URL, getEncryptedRedisUrl(redis));
			// 保存常用配置
			cfs.putAll(MCUtils.getReplaceMap());
			MCService.saveSelfConfigs(database, cfs);
			LOGGER.info("dbSaveExecutor#");
			// 保存通用配置
			Map<String, String> commonConfigs = new HashMap<>();
			commonConfigs.put("mc.server.url", url);
			MCService.updateCommonConfigs(database, commonConfigs);
			database.commit();
		} catch (MCInitException e) {
			database.rollback();
			throw e;
		} finally {
			database.close();
		}
	}

	/**
	 * 保存配置至ZK
	 * 
	 * @param settings
	 */
	private static void zkSendExecutor(JSONObject settings) {
		Database database = new Database();
		final String zkUrl = MCService.getZKUrl();
		Map<String, String> kv = new HashMap<>();
		// 账号信息
		JSONObject urlCache = MCService.getZKCache(KEY_URL);
		// Reusing the datacenterid from the existing tenant data keeps the same account when
		// initialization is run again.
		String accountId = settings.getString("accountId");
		if (StringUtils.isEmpty(accountId)) {
			// 19 位账号 id，首位取 1，不超出 long 的范围
			accountId = "1" + StringUtils.randomNumber(18);
		}
		String tenantCode = settings.getString("tenantCode");
		// The tenant data node uses the same key format that getZKTenantData reads back.
		String key = String.format("mc.tenant.%s.data", tenantCode);
		String value = MCService.getDBZKValue(database, accountId, urlCache.getString(LOGIN_SSO_PLUGIN));
		kv.put(MCService.getZKCommonPropPath(key), value);
		// Also set as a system property, so this JVM sees the new tenant data without rereading
		// ZooKeeper.
		System.setProperty(key, value);
		// Each helper adds its nodes to kv; a later put to the same node would replace an earlier
		// one.
		saveMq2ZK(kv);
		saveRedis2ZK(kv);
		saveEs2ZK(kv);
		saveFileServer2ZK(kv);

		// dubbo
		kv.put(MCService.getZKCommonVarPath("dubbo.zookeeper.ip_port"), zkUrl);
		// schedule
		kv.put(MCService.getZKCommonVarPath("Schedule.zk.server.ip_port"), zkUrl);
		// IDService
		StringBuilder idBuilder = new StringBuilder();
		// {{clusterName}} and {{appName}} stay literal in the stored text; nothing here fills them
		// in.
		idBuilder.append("IDService.store.path=/{{clusterName}}/runtime/{{appName}}/idService/store").append(ENTER_SEP);
		idBuilder.append("IDService.store.zookeeper=").append(zkUrl).append(ENTER_SEP);
		idBuilder.append("IDService.worker=").append(2).append(ENTER_SEP);
		kv.put(MCService.getZKCommonPropPath("IDService.properties"), idBuilder.toString());

		// domain.contextUrl
		String domainUrl = SystemProperties.getWithEnv("domain.contextUrl");
		if (StringUtils.isNotEmpty(domainUrl)) {
			kv.put(MCService.getZKCommonPropPath("domain.contextUrl"), domainUrl);
		}
		// CA
		kv.put(MCService.getZKCommonPropPath("bos.ca.properties"), tenantCode + "_enableUseCA=false");
		// 附件
		kv.put(MCService.getZKCommonPropPath("imageServer.url"), "http://127.0.0.1:8100/fileserver");

		// 保存kv至zk
		for (Map.Entry<String, String> e : kv.entrySet()) {
			String node = e.getKey();
			LOGGER.info("zkSendExecutor#" + node);
			ZKUtils.setZkData(zkUrl, node, e.getValue());
		}
		
		// 更新zk中控配置
		ConfigurationFactory.reinit();
	}

	// ============================公共函数================================
	/**
	 * 认证校验
	 * 
	 * @param request
	 */
	private static void checkAuthenticated(HttpServletRequest request) {
		// 非管理中心环境不支持初始化
		if (!LoginUtils.isMCSystem()) {
			// Refused outright outside a management-center system, even before any token lookup.
			throw new MCInitException(
					ResManager.loadKDString("苍穹不支持初始化操作，请到管理中心执行发布集群", "MCServerAction_10", BOS_LOGIN, new Object[0]));
		}

		JSONObject settings = getDBSettingsFromZK(request);
		// 初次安装返回空数据，不进入校验
		if (settings.isEmpty()) {
			return;
		}
		// 获取生成理论密码
		String tokenKey = getTokenKey(settings, request);
		// 不在有效期中
		String token = MCService.getMCInitToken(tokenKey);
		if (StringUtils.isEmpty(token)) {
			throw new MCInitException(DEFAULT_NO_AUTH_CODE,
					ResManager.loadKDString("当前操作需要认证", "MCServerAction_11", BOS_LOGIN, new Object[0]));
		}
		String pwdFromZK = settings.getString(DB_PWD);
		// Both the ZooKeeper password and the token are decoded, then compared as strings.
		if (!Encrypters.decode(pwdFromZK).equals(Encrypters.decode(token))) {
			throw new MCInitException(DEFAULT_NO_AUTH_CODE,
					ResManager.loadKDString("当前操作需要认证", "MCServerAction_11", BOS_LOGIN, new Object[0]));
		}
	}

	/**
	 * 设置鉴权无效，重新申请
	 * 
	 * @param settings
	 * @param request
	 */
	private static void invalidAuthentication(JSONObject settings, HttpServletRequest request) {
		// 如果为空，表示第一次，不需要
		if (settings.isEmpty()) {
			// With no settings there was no token to remove.
			return;
		}
		String tokenKey = getTokenKey(settings, request);
		MCService.removeMCInitToken(tokenKey);
	}

	/**
	 * 返回认证次数
	 * 
	 * @param tokenKey
	 * @return
	 */
	private static int getAuthTimes(String tokenKey) {
		String token = MCService.getMCInitToken(tokenKey);
		int authTimes = 0;
		// A null, empty or non-numeric token counts as zero failures.
		if (!StringUtils.isEmpty(token) && StringUtils.isNumeric(token)) {
			authTimes = Integer.parseInt(token);
		}
		return authTimes;
	}

	/**
	 * 没有理论密码，通过配置原文生成理论密码
	 * 
	 * @return
	 */
	private static String getTokenKey(JSONObject sets, HttpServletRequest request) {
		// Depends on the JSON text of the settings, so any change to a field or to its serialized
		// form yields a different key.
		String src = sets.toJSONString();
		String encodedText = Base64.getEncoder().encodeToString(src.getBytes());
		// Removes backslashes, slashes and equals signs, then keeps the last 16 characters; e.g. a
		// 40-character result gives characters 24 to 39.
		String res = encodedText.replaceAll("[\\\\/=]+", StringUtils.getEmpty());
		return res.substring(res.length() - 16);
	}

	/**
	 * DC获取zk相关配置
	 * 
	 * @param request
	 * @return
	 */
	private static JSONObject getDCSettingsFromZK(HttpServletRequest request, String... keys) {
		// Reads only the requested keys from the first tenant-data entry; missing keys are put
		// with null values.
		JSONObject prop = getZKTenantData(request);
		JSONObject res = new JSONObject();
		for (String key : keys) {
			res.put(key, prop.get(key));
		}
		return res;
	}

	/**
	 * 管理中心获取zk相关配置
	 * 
	 * @param request
	 * @return
	 */
	private static JSONObject getDBSettingsFromZK(HttpServletRequest request) {
		// 从各租户前缀中读取租户数据
		JSONObject prop = getZKTenantData(request);
		JSONObject res = new JSONObject();
		// An absent instancelist is the signal that callers read as uninitialized, because only
		// this path returns an empty object.
		if (Objects.isNull(prop.get("instancelist"))) {
			return res;
		}
		JSONArray instances = prop.getJSONArray("instancelist");
		for (Object it : instances) {
			JSONObject ins = (JSONObject) it;
			// Only the first instance whose routekey is "sys" is used; later matches are ignored.
			if (Objects.nonNull(ins.get("routekey")) && ins.getString("routekey").equals(MC_ROUTE_KEY)) {
				String mcDbType = prop.getString("mcdbtype");
				String type4Login = ins.getString("dbtype");
				// The database code is derived from both the tenant-level mcdbtype and the
				// instance dbtype.
				res.put(DB_TYPE, MCDBType.getCode(mcDbType, type4Login));
				res.put(DB_HOST, ins.get("dbip"));
				res.put(DB_PORT, ins.get("dbport"));
				res.put(DB_USER, ins.get("dbuser"));
				res.put(DB_INSTANCE, ins.get("dbinsatnce"));
				res.put(DB_PWD, ins.get("dbpassword"));
				break;
			}
		}
		// These are added once instancelist exists, even when no sys instance matched, so the
		// result is then never empty.
		res.put("clusterName", Instance.getClusterName());
		res.put("tenantCode", RevProxyUtil.getTenantCode(request));
		String datacenterid = prop.getString("datacenterid");
		if (StringUtils.isNotEmpty(datacenterid)) {
			res.put("accountId", datacenterid);
		}
		return res;
	}

	/**
	 * 获取zk中的租户数据
	 * 
	 * @return
	 */
	private static JSONObject getZKTenantData(HttpServletRequest request) {
		String dbKey = String.format("mc.tenant.%s.data", RevProxyUtil.getTenantCode(request));
		String zkValue = StringUtils.getEmpty();
		try {
			// A ZooKeeper read error is logged at info level and treated the same as an absent
			// node.
			zkValue = ZKUtils.getZkData(MCService.getZKUrl(), MCService.getZKCommonPropPath(dbKey));
		} catch (Exception e) {
			LOGGER.info(e.getMessage());
		}
		if (StringUtils.isEmpty(zkValue)) {
			return new JSONObject();
		}
		// The node value must be a JSON array; only its first element is used.
		JSONArray tenantData = JSONArray.parseArray(zkValue);
		if (tenantData.isEmpty()) {
			return new JSONObject();
		}
		JSONObject prop = tenantData.getJSONObject(0);
		if (Objects.isNull(prop)) {
			return new JSONObject();
		}
		return prop;
	}

	private JSONObject getMq(String zkUrl) {
		JSONObject res = new JSONObject();
		// Each read can throw; doMq catches the failure and falls back to the database.
		res.put(MQ_TYPE, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("mq.server.type")));
		res.put(MQ_HOST, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("mq.server.ip")));
		res.put(MQ_PORT, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("mq.server.port")));
		res.put(MQ_USER, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("mq.server.user")));
		res.put(MQ_V_HOST, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("mq.server.vhost")));
		return res;
	}

	private static JSONObject getRedis(String zkUrl) {
		JSONObject res = new JSONObject();
		String model = StringUtils.getEmpty();
		String redisUrl = StringUtils.getEmpty();
		String redisProp = ZKUtils.getZkData(zkUrl, MCService.getZKCommonPropPath("redis.properties"));
		if (StringUtils.isNotEmpty(redisProp)) {
			// Takes the first line, drops everything up to its first '=', then splits at the first
			// ':' into model and URL; a line with no ':' after '=' makes substring throw.
			String param = redisProp.split(ENTER_SEP)[0];
			int idx = param.indexOf(PARAM_SEP);
			String redisUrlWithModel = param.substring(idx + 1);
			idx = redisUrlWithModel.indexOf(REDIS_URL_SEP);
			model = redisUrlWithModel.substring(0, idx);
			redisUrl = redisUrlWithModel.substring(idx + 1);
		}
		// Example: the line written by saveRedis2ZK yields "{{redis.session.mode}}" and
		// "{{redis.serversForCache.ip_port}}", and since both contain "{{", both are reread from
		// the variable nodes.
		if (StringUtils.isEmpty(redisUrl) || redisUrl.contains("{{")) {
			try {
				redisUrl = ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("redis.serversForCache.ip_port"));
			} catch (Exception e) {
				LOGGER.info("get redis.serversForCache.ip_port from zk error: " + e.getMessage());
			}
		}
		if (StringUtils.isEmpty(model) || model.contains("{{")) {
			try {
				model = ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("redis.session.mode"));
			} catch (Exception e) {
				LOGGER.info("get redis.session.mode from zk error: " + e.getMessage());
			}
		}
		res.put(REDIS_MODEL, model);
		// Splits any "/password" suffix into redispassword.
		getDisplayRedisUrl(res, redisUrl);
		return res;
	}

	private static JSONObject getEs(String zkUrl) {
		JSONObject res = new JSONObject();
		String monitorProp = ZKUtils.getZkData(zkUrl, MCService.getZKCommonPropPath("monitor.properties"));
		// A missing node or a line without '=' throws here, and doEs logs it; e.g.
		// "monitor.es.password=a=b" yields the value "a=b".
		for (String prop : monitorProp.split(ENTER_SEP)) {
			String[] keyValue = prop.split(PARAM_SEP, 2);
			String key = keyValue[0];
			String value = keyValue[1];
			// The monitor.user and monitor.password lines that saveEs2ZK writes are ignored when
			// reading.
			if ("monitor.es.url".equals(key)) {
				res.put(ES_URL, value);
			} else if ("monitor.es.user".equals(key)) {
				res.put(ES_USERNAME, value);
			} else if ("monitor.es.password".equals(key)) {
				res.put(ES_PWD, value);
			}
		}
		res.put(LOG_ES, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("log.es.ip_port")));
		res.put(LOG_KAFKA, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("log.kafka.ip_port")));
		return res;
	}

	private static JSONObject getMq(Database database) {
		JSONObject res = MCService.getSelfConfigs(database, MQ_TYPE, MQ_IP, MQ_HOST, MQ_PORT, MQ_USER, MQ_V_HOST);
		// When mqhost is empty the mqip value is shown as the host.
		if (StringUtils.isEmpty(res.getString(MQ_HOST))) {
			res.put(MQ_HOST, res.get(MQ_IP));
		}
		return res;
	}

	private static JSONObject getRedis(Database database) {
		JSONObject res = MCService.getSelfConfigs(database, REDIS_MODEL, REDIS_URL, REDIS_HOST, REDIS_PORT);
		String host = res.getString(REDIS_HOST);
		// A separate host and port take precedence over any stored redisurl, e.g. "h" and 6379
		// give "h:6379".
		if (StringUtils.isNotEmpty(host)) {
			res.put(REDIS_URL, String.format(FORMAT_S_S, host, res.get(REDIS_PORT)));
		}
		if (Objects.nonNull(res.get(REDIS_URL))) {
			getDisplayRedisUrl(res, res.getString(REDIS_URL));
		}
		return res;
	}

	/**
	 * 将完整的redis的展示，剥离redisurl和redispassword
	 * 
	 * @param res
	 * @param url
	 */
	private static void getDisplayRedisUrl(JSONObject res, String url) {
		if (StringUtils.isEmpty(url)) {
			return;
		}
		// Splits at the first '/'; with no '/' only redisurl is set and any existing redispassword
		// is left as is.
		int idx = url.indexOf(REDIS_PWD_SEP);
		if (idx == -1) {
			res.put(REDIS_URL, url);
		} else {
			res.put(REDIS_URL, url.substring(0, idx));
			res.put(REDIS_PWD, url.substring(idx + 1));
		}
	}

	private static String getEncryptedRedisUrl(JSONObject redis) {
		String url = redis.getString(REDIS_URL);
		String pwd = redis.getString(REDIS_PWD);
		if (StringUtils.isNotEmpty(pwd)) {
			// Encrypts only when the password is not already encrypted, so saving twice does not
			// encrypt it twice; e.g. "h:6379" and "p" give "h:6379/" followed by the encoded "p".
			if (!Encrypters.isEncrypted(pwd)) {
				pwd = Encrypters.encode(pwd);
			}
			url += REDIS_PWD_SEP + pwd;
		}
		return url;
	}

	private static void checkRedis(JSONObject data) {
		String redisUrl = data.getString(REDIS_URL);
		String pwd = data.getString(REDIS_PWD);
		if (StringUtils.isNotEmpty(pwd)) {
			// The password is passed through Encrypters.decode before it is appended to the URL.
			redisUrl = redisUrl + REDIS_PWD_SEP + Encrypters.decode(pwd);
		}
		JedisClient client = null;
		try {
			// Builds "model:url[/password]" and does a round trip with set and then del on a fixed
			// key, so the connection and write access are both tested.
			String url = String.format(FORMAT_S_S, data.getString(REDIS_MODEL), redisUrl);
			String key = KEY_REDIS + REDIS_URL;
			client = RedisFactory.getJedisClient(url);
			client.set(key, url);
			client.del(key);
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			// Any failure becomes "checkRedis#" plus the cause's message; the client is closed
			// only if it was created.
			throw new MCInitException("checkRedis#" + e.getMessage());
		} finally {
			if (Objects.nonNull(client)) {
				client.close();
			}
		}
	}

	private static void checkMQ(JSONObject data) {
		Connection conn = null;
		Channel channel = null;
		try {
			// The port must parse as an integer; a NumberFormatException is wrapped like any other
			// failure.
			conn = MQUtils.getConnection(data.getString(MQ_HOST), Integer.parseInt(data.getString(MQ_PORT)),
					data.getString(MQ_V_HOST), data.getString(MQ_USER), data.getString(MQ_PWD), CONNECTION_TIMEOUT);
			String queueName = "mc.test";
			channel = conn.createChannel();
			// Declares a non-durable, non-exclusive, non-auto-delete queue, publishes one message
			// via the default exchange, then deletes the queue.
			channel.queueDeclare(queueName, false, false, false, null);
			String test = "test for mc initialize";
			channel.basicPublish("", queueName, null, test.getBytes());
			channel.queueDelete(queueName);
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			throw new MCInitException("checkMQ#" + e.getMessage());
		} finally {
			// Close failures are only logged, so they never hide the result of the test.
			if (null != channel) {
				try {
					channel.close();
				} catch (Exception e) {
					LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				}
			}
			if (null != conn) {
				try {
					conn.close();
				} catch (IOException e) {
					LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				}
			}
		}
	}

	private static void saveRedis2ZK(Map<String, String> kv) {
		// redis
		StringBuilder redis = new StringBuilder();
		// The template keeps {{...}} placeholders that are meant to resolve from the variable
		// nodes written below.
		redis.append("redis.serversForCache={{redis.session.mode}}:{{redis.serversForCache.ip_port}}").append(ENTER_SEP);
		redis.append("redis.serversForSession={{redis.session.mode}}:{{redis.serversForSession.ip_port}}")
				.append(ENTER_SEP);
		redis.append("redis.pool.maxTotal=200").append(ENTER_SEP);
		redis.append("redis.defaulttimeout=28800");
		kv.put(MCService.getZKCommonPropPath("redis.properties"), redis.toString());

		JSONObject data = MCService.getZKCache(KEY_REDIS);
		// redis模式
		String url = getEncryptedRedisUrl(data);
		kv.put(MCService.getZKCommonVarPath("redis.session.mode"), data.getString(REDIS_MODEL));
		kv.put(MCService.getZKCommonVarPath("redis.serversForCache.ip_port"), url);
		// Cache and session get the same address, with the password encrypted.
		kv.put(MCService.getZKCommonVarPath("redis.serversForSession.ip_port"), url);
	}

	private static void saveMq2ZK(Map<String, String> kv) {
		// mq
		StringBuilder mq = new StringBuilder();
		mq.append("type={{mq.server.type}}").append(ENTER_SEP);
		mq.append("host={{mq.server.ip}}").append(ENTER_SEP);
		mq.append("port={{mq.server.port}}").append(ENTER_SEP);
		mq.append("user={{mq.server.user}}").append(ENTER_SEP);
		// Only the password value is encrypted before being stored; the other MQ fields are stored
		// as entered.
		mq.append("password={{mq.server.password}}").append(ENTER_SEP);
		mq.append("vhost={{mq.server.vhost}}");
		kv.put(MCService.getZKCommonPropPath("mq.server"), mq.toString());

		JSONObject data = MCService.getZKCache(KEY_MQ);
		kv.put(MCService.getZKCommonVarPath("mq.server.type"), data.getString(MQ_TYPE));
		kv.put(MCService.getZKCommonVarPath("mq.server.ip"), data.getString(MQ_HOST));
		kv.put(MCService.getZKCommonVarPath("mq.server.port"), data.getString(MQ_PORT));
		kv.put(MCService.getZKCommonVarPath("mq.server.user"), data.getString(MQ_USER));
		kv.put(MCService.getZKCommonVarPath("mq.server.password"), Encrypters.encode(data.getString(MQ_PWD)));
		kv.put(MCService.getZKCommonVarPath("mq.server.vhost"), data.getString(MQ_V_HOST));
	}

	private static void saveEs2ZK(Map<String, String> kv) {
		JSONObject data = MCService.getZKCache(KEY_ES);
		// The ES user and password are written twice, as monitor.es.* and monitor.*; a missing
		// field is formatted as the text "null".
		String conf = String.format("monitor.es.url=%s\nmonitor.es.user=%s\nmonitor.es.password=%s\nmonitor.user=%s\nmonitor.password=%s",
				data.get(ES_URL), data.get(ES_USERNAME), data.get(ES_PWD), data.get(ES_USERNAME),
				data.get(ES_PWD));
		kv.put(MCService.getZKCommonPropPath("monitor.properties"), conf);
		kv.put(MCService.getZKCommonVarPath("log.es.ip_port"), data.getString(LOG_ES));
		kv.put(MCService.getZKCommonVarPath("log.kafka.ip_port"), data.getString(LOG_KAFKA));
	}

	private static void saveFileServer2ZK(Map<String, String> kv) {
		StringBuilder fileServer = new StringBuilder();
		fileServer.append("attachmentServer.maxFileSize=1052428800").append(ENTER_SEP);
		fileServer.append("attachmentServer.tcpUrl={{attachmentServer.ip}}:{{attachmentServer.tcpport}}")
				.append(ENTER_SEP);
		fileServer.append("attachmentServer.url=http://{{attachmentServer.ip}}:{{attachmentServer.httpport}}/fileserver")
				.append(ENTER_SEP);
		fileServer.append(
				"attachment.fileserver=http://{{attachment.fileserver.ip_port}}/attachment/download.do?path=/")
				.append(ENTER_SEP);
		fileServer.append("fileserver=http://{{attachmentServer.ip}}:{{attachmentServer.httpport}}/fileserver");
		kv.put(MCService.getZKCommonPropPath("attachmentServer.properties"), fileServer.toString());

		// Fixed local host and port; the HTTP and TCP ports are set to the same value.
		String ip = "127.0.0.1";
		String port = "8100";
		kv.put(MCService.getZKCommonVarPath("attachmentServer.ip"), ip);
		kv.put(MCService.getZKCommonVarPath("attachmentServer.httpport"), port);
		kv.put(MCService.getZKCommonVarPath("attachmentServer.tcpport"), port);
		kv.put(MCService.getZKCommonVarPath("attachment.fileserver.ip_port"), ip + ":" + port);
	}

	/**
	 * 封装成功响应
	 * 
	 * @param response
	 * @param data
	 * @throws Exception
	 */
	private static void success(HttpServletResponse response, String data) throws Exception {
		JSONObject res = new JSONObject();
		res.put("errorcode", DEFAULT_SUCCESS_CODE);
		// data may be null, as doNext sends, and is then omitted from the serialized JSON.
		res.put("data", data);
		ActionUtil.writeResponseJson(response, res.toJSONString());
	}

	/**
	 * 封装错误响应
	 * 
	 * @param response
	 * @param msg
	 * @throws Exception
	 */
	private static void error(HttpServletResponse response, String msg) throws Exception {
		// The reply body is built by LoginUtils, using error code "0".
		String resp = LoginUtils.getLoginResponse(DEFAULT_ERROR_CODE, msg);
		ActionUtil.writeResponseJson(response, resp);
	}

	private static void error(HttpServletResponse response, MCInitException ex) throws Exception {
		JSONObject res = new JSONObject();
		// Uses the exception's own code, e.g. 400 from checkAuthenticated, and the same message in
		// both description fields.
		res.put("errorcode", ex.getErrCode());
		res.put("description", ex.getMessage());
		res.put("description_cn", ex.getMessage());
		ActionUtil.writeResponseJson(response, res.toJSONString());
	}

}
