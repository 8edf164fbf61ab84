/*
 * Builds login event records and app operation log rows. The initLoginLogInfo overloads assemble a
 * map of user, org, type, flag, client, address and time from the session and request parameters.
 * addLog fills in missing account and tenant ids, publishes the map, and swallows any failure.
 * initParams and addAppLog instead write a verification-code operation as a header row plus a
 * localized row in one transaction.
 */
package kd.bos.login.utils.log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.session.SessionInfo;
import kd.bos.util.NetAddressUtils;

/**
 * 登录日志与应用操作日志。
 * 登录日志组装成 Map 经消息队列交给 kd.bos.login.mq.LoginLogConsumer 入库；
 * 应用操作日志（验证码发送等）直接写日志库。
 */
public class LoginLogUtils {

    /** 登录日志队列（LoginLogConsumer 订阅） */
    public static final String LOG_MQ_REGION = "bos";
    public static final String LOG_MQ_QUEUE = "login_log";

    private static final String BOS_LOGIN = "bos-login";
    private static Log logger = LogFactory.getLog(LoginLogUtils.class);

    /** 与 LoginLogConsumer 相同的业务应用与对象 */
    private static final String BIZ_APP_ID = "83bfebc8000037ac";
    private static final String BIZ_OBJ_ID = "bos_user";

    /** 日志类型 -> 消费者识别的标志：1 登录，0 踢出，2 登出；其余类型消费者不入库 */
    private static final Map<String, String> FLAGS = new HashMap<>();

    static {
        FLAGS.put("login", "1");
        FLAGS.put("remove", "0");
        FLAGS.put("logout", "2");
        FLAGS.put("timeoutLogout", "2");
        // passwordError, IPControl and ResetPassword get their own codes, 4 to 6, while
        // timeoutLogout shares logout's 2.
        FLAGS.put("passwordError", "4");
        FLAGS.put("IPControl", "5");
        FLAGS.put("ResetPassword", "6");
    }

    public static Map<String, Object> initLoginLogInfo(SessionInfo si, SessionParams params, String type) {
        // The session's org id is an Object, so it is turned into text here; without a session,
        // user and org both become "0".
        Object orgId = si == null ? null : si.getOrgId();
        Map<String, Object> info = initLoginLogInfo(si == null ? null : si.getUserId(),
                orgId == null ? null : String.valueOf(orgId), params, type);
        if (si != null) {
            // Session account and tenant ids go in only when non-empty; the base map never sets
            // them, so nothing is overwritten.
            putIfNotEmpty(info, "accountId", si.getAccountId());
            putIfNotEmpty(info, "tenantId", si.getTenantId());
            // The session's login address and client only fill in when the request parameters gave
            // none.
            if (StringUtils.isEmpty((String) info.get("ip"))) {
                info.put("ip", nvl(si.getLoginIP()));
            }
            if (StringUtils.isEmpty((String) info.get("clientType")) && si.getClient() != null) {
                info.put("clientType", String.valueOf(si.getClient()));
            }
        }
        return info;
    }

    public static Map<String, Object> initLoginLogInfo(String userId, String orgId, SessionParams params, String type) {
        Map<String, Object> info = new HashMap<>(16);
        // Missing user and org ids are sent as "0" rather than left out.
        info.put("userid", StringUtils.isEmpty(userId) ? "0" : userId);
        String org = orgId;
        // Without an explicit org, the "forgid" entry of the params' mpUser map is used.
        if (StringUtils.isEmpty(org) && params != null && params.getMpUser() != null) {
            org = params.getMpUser().get("forgid");
        }
        info.put("orgid", StringUtils.isEmpty(org) ? "0" : org);
        info.put("type", type);
        // Mapped types send their code, so "login" sends "1"; any other type sends its own text as
        // the flag.
        info.put("flag", FLAGS.containsKey(type) ? FLAGS.get(type) : type);
        info.put("clientType", params != null && params.getClientEnum() != null ? params.getClientEnum().getDesc() : "");
        info.put("ip", params == null ? "" : nvl(params.getIP()));
        if (params != null) {
            putIfNotEmpty(info, "appType", params.getAppType());
            putIfNotEmpty(info, "sessionId", params.getSessionId());
        }
        // Event time in epoch milliseconds, stamped when the map is built, not when it is
        // published.
        info.put("time", System.currentTimeMillis());
        return info;
    }

    /**
     * 补上数据中心与租户后发送给登录日志消费者
     */
    public static void addLog(Account account, Map<String, Object> logInfo) {
        if (logInfo == null) {
            return;
        }
        // Account values only fill gaps, so ids already placed from the session win over the
        // account.
        if (account != null) {
            if (StringUtils.isEmpty((String) logInfo.get("accountId"))) {
                logInfo.put("accountId", nvl(account.getAccountId()));
            }
            if (StringUtils.isEmpty((String) logInfo.get("tenantId"))) {
                logInfo.put("tenantId", nvl(account.getTenantId()));
            }
        }
        try {
            // A publisher is created for each call and closed in the finally block even when
            // publish throws; any failure, including creation, is logged and not rethrown.
            MessagePublisher publisher = MQFactory.createSimplePublisher(LOG_MQ_REGION, LOG_MQ_QUEUE);
            try {
                publisher.publish(logInfo);
            } finally {
                publisher.close();
            }
        } catch (Exception e) {
            // 日志失败不影响登录
            logger.error("publish login log failed", e);
        }
    }

    public static void addLog(Account account, Map<String, Object> logInfo, String sessionId, SessionInfo si) {
        if (logInfo != null) {
            // Here a non-empty session id and the session's account and tenant overwrite existing
            // entries, so the precedence is session first, then the map's own values, then the
            // account.
            putIfNotEmpty(logInfo, "sessionId", sessionId);
            if (si != null) {
                putIfNotEmpty(logInfo, "accountId", si.getAccountId());
                putIfNotEmpty(logInfo, "tenantId", si.getTenantId());
            }
        }
        addLog(account, logInfo);
    }

    /**
     * @param user 操作对象（手机号、邮箱或管理员账号）
     * @param type 通道：phone / email
     */
    public static AppLogParams initParams(HttpServletRequest request, Account account, String user, String type) {
        AppLogParams params = new AppLogParams();
        params.setAccount(account);
        params.setUser(user);
        params.setType(type);
        if (request != null) {
            params.setClientIp(NetAddressUtils.getRemoteHost(request));
            // Client type is the description of the enum AgentUtil derives from the request;
            // without a request, both client fields stay null.
            params.setClientType(AgentUtil.getLoginClientEnumType(request).getDesc());
        }
        // The operation name is always the localized "send verification code" text; a caller
        // logging anything else must overwrite it.
        params.setOpName(ResManager.loadKDString("发送验证码", "LoginLogUtils_0", BOS_LOGIN, new Object[0]));
        return params;
    }

    /**
     * 写应用操作日志（t_log_app / t_log_app_l），失败只记运行日志
     */
    public static void addAppLog(AppLogParams params) {
        if (params == null || params.getAccount() == null) {
            return;
        }
        Account account = params.getAccount();
        Connection conn = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtL = null;
        try {
            // The "log" route key selects the tenant's log database; without its connection info,
            // nothing is written.
            Properties properties = AccountUtils.getTenantDBInfoByRoutekey(account, "log");
            if (properties == null) {
                logger.error(ErrorCodeUtils.getDBGetError());
                return;
            }
            conn = MCDBUtil.getConnection(account, properties);
            // Auto-commit is off so the two inserts land together; on any failure, the catch rolls
            // both back.
            conn.setAutoCommit(false);
            long now = System.currentTimeMillis();
            // The row id is "A", the current milliseconds, and the non-negative remainder of
            // nanoTime mod 100000 (0 to 99999), joined as text; for example, 1000 and 42 give
            // "A100042".
            String id = "A" + now + Math.abs(System.nanoTime() % 100000);
            stmt = conn.prepareStatement("INSERT INTO t_log_app (FID, FUSERID, FBIZAPPID, FBIZOBJID, FORGID, FOPTIME, "
                    + "FCLIENTTYPE, FCLIENTIP, FARCHIVETIME) VALUES (?,?,?,?,?,?,?,?,?)");
            int index = 1;
            stmt.setString(index++, id);
            // User id here and org id two columns later are stored as "0" for these rows.
            stmt.setString(index++, "0");
            stmt.setString(index++, BIZ_APP_ID);
            stmt.setString(index++, BIZ_OBJ_ID);
            stmt.setString(index++, "0");
            stmt.setTimestamp(index++, new Timestamp(now));
            stmt.setString(index++, nvl(params.getClientType()));
            stmt.setString(index++, nvl(params.getClientIp()));
            // Archive time is left null.
            stmt.setTimestamp(index, null);
            stmt.execute();
            stmtL = conn.prepareStatement("INSERT INTO t_log_app_l (FPKID, FID, FLOCALEID, FOPNAME, FOPDESCRIPTION, "
                    + "FCLIENTNAME) VALUES (?,?,?,?,?,?)");
            index = 1;
            // id + 1 joins text, so the localized row key is the header id followed by "1"; for
            // example, "A100042" becomes "A1000421".
            stmtL.setString(index++, id + 1);
            stmtL.setString(index++, id);
            // Falls back to zh_CN when no current language is set.
            stmtL.setString(index++, Lang.get() == null ? "zh_CN" : Lang.get().name());
            stmtL.setString(index++, params.getOpName());
            stmtL.setString(index++, getDescription(params));
            stmtL.setString(index, "");
            stmtL.execute();
            conn.commit();
        } catch (Exception e) {
            logger.error("add app log failed", e);
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (Exception ex) {
                logger.error(ex);
            }
        } finally {
            SQLUtils.cleanup(stmt, conn);
            SQLUtils.cleanup(stmtL, conn);
        }
    }

    private static String getDescription(AppLogParams params) {
        // Any type other than "email", compared ignoring case and including null, is described as
        // the phone channel.
        String channel = "email".equalsIgnoreCase(params.getType())
                ? ResManager.loadKDString("邮箱", "LoginLogUtils_1", BOS_LOGIN, new Object[0])
                : ResManager.loadKDString("手机", "LoginLogUtils_2", BOS_LOGIN, new Object[0]);
        String result = params.isResult()
                ? ResManager.loadKDString("成功", "LoginLogUtils_3", BOS_LOGIN, new Object[0])
                : ResManager.loadKDString("失败", "LoginLogUtils_4", BOS_LOGIN, new Object[0]);
        String admin = params.isAdmin() ? ResManager.loadKDString("（管理员）", "LoginLogUtils_5", BOS_LOGIN, new Object[0]) : "";
        // The five slots are filled in order: operation name, channel, target, admin marker and
        // outcome; null name or target become empty text.
        return String.format(ResManager.loadKDString("%1$s：通过%2$s %3$s%4$s，%5$s。", "LoginLogUtils_6", BOS_LOGIN,
                new Object[0]), nvl(params.getOpName()), channel, nvl(params.getUser()), admin, result);
    }

    private static void putIfNotEmpty(Map<String, Object> map, String key, String value) {
        // Null or empty values are skipped, so they never overwrite an existing entry.
        if (StringUtils.isNotEmpty(value)) {
            map.put(key, value);
        }
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }
}
