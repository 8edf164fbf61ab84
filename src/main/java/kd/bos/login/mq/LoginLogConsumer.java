/*
 * Consumes login-event messages and writes each one as a login log record in the tenant's log
 * database. onMessage reads string fields from a map body and takes the account and tenant from
 * the current request context when one exists. It then resolves the account and passes the fields
 * to addLoginLog. addLoginLog inserts a main row into t_log_app and a localized row into
 * t_log_app_l in one transaction. Because addLoginLog logs and rolls back its own failures instead
 * of rethrowing, the message is acked even when nothing was written.
 */
package kd.bos.login.mq;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginLogConsumer implements MessageConsumer {
	private static final String BOS_LOGIN = "bos-login";
	private static final Logger logger = LoggerFactory.getLogger(LoginLogConsumer.class);

	/**
	 * A body that is not a Map is acked and dropped, not redelivered. Only exceptions reaching the
	 * outer catch lead to discard (IOException) or deny (anything else).
	 */
	public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
		try {
			Map<String,Object> logInfo = new HashMap<>();
			if (body instanceof Map){
				logInfo =	(Map<String,Object>) body;
			} else {
				logger.error("登录mq消息日志错误!");
				acker.ack(messageId);
				return;
			}
			String accountId =getString(logInfo.get("accountId"));
			String tenantId = getString(logInfo.get("tenantId"));
			String userid = getString(logInfo.get("userid"));
			String orgid = getString(logInfo.get("orgid"));
			String flag = getString(logInfo.get("flag"));
			String clientType = getString(logInfo.get("clientType"));
			String ip = getString(logInfo.get("ip"));
			// When a request context is present, its account and tenant replace the values carried
			// in the message, even non-empty ones.
			if(RequestContext.get() != null) {
				accountId = RequestContext.get().getAccountId();
				tenantId = RequestContext.get().getTenantId();
			}
			Account currentCenter = AccountUtils.getCorrectAccount(accountId, tenantId);
			addLoginLog(currentCenter, userid, orgid, flag, clientType, ip);
			// ack if everything is fine
			acker.ack(messageId);
		} catch (Exception e) {
			boolean discard = e instanceof IOException;
			if (discard) {
				acker.discard(messageId);
			} else {
				acker.deny(messageId);
			}

		}
	}

	/**
	 * Returns obj only when it is a String. Null, numbers and other types all become "", so a flag
	 * sent as the number 1 matches no branch in addLoginLog.
	 */
	private String getString(Object obj) {
		String returnValue = "";
		if (obj instanceof String){
			returnValue = (String)obj;
		}
		return returnValue;
	}
	/**
	 * Both statements share one connection with autocommit off, so the two rows commit or roll
	 * back together. Missing database properties or a missing connection only log an error and
	 * write nothing.
	 */
	private static void addLoginLog(Account currentCenter, String userid, String orgid, String flag, String clientType, String ip) {
		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt_l= null;
		try{
			Properties dataBaseProperties = AccountUtils.getTenantDBInfoByRoutekey(currentCenter, "log");
			if (dataBaseProperties == null){
				logger.error(ErrorCodeUtils.getDBGetError());
				return;
			}
			conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);
			if(null == conn){
				logger.error(ErrorCodeUtils.getDBGetError());
				return;
			}

			String log_sql = "INSERT INTO t_log_app (FID, FUSERID, FBIZAPPID, FBIZOBJID, FORGID, FOPTIME, FCLIENTTYPE, FCLIENTIP, FARCHIVETIME) VALUES (?,?,?,?,?,?,?,?,?)";
			String log_l_sql = "INSERT INTO t_log_app_l (FPKID, FID, FLOCALEID, FOPNAME, FOPDESCRIPTION, FCLIENTNAME) VALUES (?,?,?,?,?,?)";
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(log_sql);
			int index = 1;
			Date now = new Date();
			Timestamp sqlDate = new Timestamp(now.getTime());
			// The row id joins userid and the epoch millis. For example, userid "u1" at
			// 1700000000000 gives "u11700000000000", so two events for one user in the same
			// millisecond get the same id.
			String id = userid + now.getTime();
			stmt.setString(index++, id);
			stmt.setString(index++, userid);
			stmt.setString(index++, "83bfebc8000037ac");
			stmt.setString(index++, "bos_user");
			stmt.setString(index++, orgid);
			stmt.setTimestamp(index++, sqlDate);
			stmt.setString(index++, clientType);
			stmt.setString(index++, ip);
			stmt.setTimestamp(index++, null);
			stmt.execute();
			index = 1;
			stmt_l = conn.prepareStatement(log_l_sql);
			// id+1 is string concatenation, not addition: "u11700000000000" becomes
			// "u117000000000001".
			stmt_l.setString(index++, id+1);
			stmt_l.setString(index++, id);
			stmt_l.setString(index++, "zh_CN");
			// Only flags "1", "0" and "2" fill FOPNAME and FOPDESCRIPTION; any other flag leaves those
			// two placeholders unset, so execute fails and the transaction is rolled back.
			if (flag.equals("1")) {
				stmt_l.setString(index++, ResManager.loadKDString("登录", "SessionUtils_0", BOS_LOGIN));
				stmt_l.setString(index++, ResManager.loadKDString("登录成功","SessionUtils_1",BOS_LOGIN));
			} else if (flag.equals("0")) {
				stmt_l.setString(index++, ResManager.loadKDString("踢出用户","SessionUtils_2",BOS_LOGIN));
				stmt_l.setString(index++, ResManager.loadKDString("踢出用户成功","SessionUtils_3",BOS_LOGIN));
			} else if (flag.equals("2")) {
				stmt_l.setString(index++, ResManager.loadKDString("登出", "LoginLogConsumer_0", BOS_LOGIN));
				stmt_l.setString(index++, ResManager.loadKDString("登出成功", "LoginLogConsumer_1", BOS_LOGIN));
			}
			// FCLIENTNAME is always written as an empty string.
			stmt_l.setString(index++, "");
			stmt_l.execute();
			conn.commit();

		}catch(Exception e){
			// The error is logged and the work rolled back here without rethrowing, so onMessage
			// still acks the message.
			logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			try {
				if(conn != null){
					conn.rollback();
				}
			} catch (SQLException e1) {
				logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			}
		}finally{
			SQLUtils.cleanup(stmt, conn);
			SQLUtils.cleanup(stmt_l, conn);
		}

	}
}
