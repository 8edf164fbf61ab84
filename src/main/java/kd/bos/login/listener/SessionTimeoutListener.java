/*
 * Handles a session that has timed out by reading the comma-separated login record cached under
 * its session id, writing a "timeoutLogout" login log entry, and clearing the user's session from
 * cache and database. destroy drives the whole flow. getAppTypeByUser finds the app type in the
 * user's cached login list and removes the matching entry there as a side effect. onlineUser then
 * marks web and mobile clients offline. Cleanup of the in-flight user, the session cache value and
 * the database row runs even when no log is written.
 */
package kd.bos.login.listener;

import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.util.cache.CacheLoginUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.OnlineUserUtil;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionListener;
import kd.bos.session.SessionManager;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 超时登出,需要记录登出日志
 * 
 *
 */
public class SessionTimeoutListener implements SessionListener{
	
	private static Log log = LogFactory.getLog(SessionTimeoutListener.class);

	public void destroy(String sessionId) {
		if(StringUtils.isNotBlank(sessionId)){
			String cacheData = SessionManager.getUserIdFromCach(sessionId);
			if(StringUtils.isNotBlank(cacheData)){
				// Field order is userId, orgId, client, accountId, tenantId, then an optional IP
				// and an optional language; with fewer than five fields nothing at all is logged
				// or cleaned up.
				String[] data = cacheData.split(",");
				if(data.length >= 5){
					// Defaults apply when the optional sixth and seventh fields are absent, or
					// when the language field is blank.
					String userId=data[0],orgId=data[1],client=data[2],accountId=data[3],tenantId=data[4],loginIp="127.0.0.1",language="zh_CN";
					if (data.length >= 6) {
						loginIp=data[5];
					}
					if (data.length >= 7 && StringUtils.isNotBlank(data[6])) {
					    language=data[6];
					    // Switches the login language before the log entry is built, so localized
					    // log text follows the user's language.
					    LoginLangUtils.setLang(Lang.from(language));
					}
					Account currentAccount = LoginAccountFactory.createInstanceByCustom(accountId,tenantId).getAccount();
					//写登出日志
					LoginClientEnum clientEnum = LoginClientEnum.getLoginClientByValue(client);
					// An unknown client value or a batch client gets no log entry and no
					// online-user update, but the cleanup below still runs.
					if(null != clientEnum && clientEnum != LoginClientEnum.BATCH){
						SessionInfo si = new SessionInfo();
						si.setGloableSessionId(sessionId);
						si.setOrgId(orgId);
						si.setUserId(userId);
						SessionParams params = new SessionParams();
						params.setAppType(getAppTypeByUser(userId,tenantId,accountId,sessionId));
						params.setClientEnum(clientEnum);
						params.setIP(loginIp);
						LoginLogUtils.addLog(currentAccount, LoginLogUtils.initLoginLogInfo(si, params, "timeoutLogout"));
						//在线用户
						onlineUser(sessionId, clientEnum);
					}
					
					//清除在途用户
					try {
						// The exception is only logged, so cache and database cleanup still run.
						LoginUtils.removeCacheSession(userId);
					} catch (Exception e) {
						log.error(e);
					}
					
					//清除缓存
					SessionManager.removeCacheValue(sessionId);
					//清理db
					SessionManager.removeDBSession(currentAccount, sessionId);
				}
			}
		}
	}

	private void onlineUser(String sessionId, LoginClientEnum clientEnum) {
		if(clientEnum == LoginClientEnum.WEB || clientEnum == LoginClientEnum.MOBILE ){
			try {
				OnlineUserUtil.logout(sessionId);
			} catch (Exception e) {
				log.error("onlineUser===>"+ e.getMessage());
			}
		}
	}

	private String getAppTypeByUser(String userId,String tenantId,String accountId,String sessionId){
		String appType = null;
		try {
			String cacheKey = getCacheKeyByClient(userId, tenantId, accountId);
			String[] list =CacheLoginUtils.getList(cacheKey);
			// Iterating by index lets removeListObject drop exactly the matched position i; only
			// the first entry with this session id is removed.
			for (int i = 0; i < list.length; i++) {
				String userInfo = list[i];
				Map<String,String> entry = JSONUtils.cast(userInfo,Map.class);
				String entrySessionId = entry.get("sessionId");
				if(sessionId.equals(entrySessionId)){
					// A client type such as "web-abc" yields "abc"; one without a dash yields
					// null.
					appType = getAppType(entry.get("clientType"));
					CacheLoginUtils.removeListObject(cacheKey,i);
					break;
				}
			}
		} catch (Exception e) {
			// Any failure, including a null cache key when userId is null, is logged and leaves
			// the app type null.
			log.error(e);
		}
		return appType;
	}
	
	private String getAppType(String clientType){
		String[] split = clientType.split("-");
		if(split.length > 1){
			return split[1];
		}
		return null;
	}
	

	private static String getCacheKeyByClient(String userId,String tenantId,String accountId) {
		String cacheKey = null;
		if (userId != null) {
			// Tenant "t1", account "a1" and user "u1" give the key "t1a1_u1".
			cacheKey = tenantId+accountId+"_"+userId;
		}
		return cacheKey;
	}

}
