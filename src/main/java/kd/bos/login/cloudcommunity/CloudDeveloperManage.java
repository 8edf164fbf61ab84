/*
 * Signs a cloud community developer into the platform through an authorization-code exchange and
 * returns a platform session under the developer's request code. isMatch decides whether a request
 * belongs to this flow. The constructor reads the developer code and the community service.
 * doLogin then runs the chain: code to access token, token to user data, user data saved through
 * the community service, then a session created for one shared platform user found by a configured
 * mobile number. The session id is cached under the developer code for the tenant's session
 * timeout.
 */
package kd.bos.login.cloudcommunity;

import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cloudcommunity.api.CloudCommunityService;
import kd.bos.dc.api.model.Account;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.handler.impl.auth.CloudDeveloperAuthHandler;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.NetAddressUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 云社区登录管理
 */

public class CloudDeveloperManage {

	private static Log logger = LogFactory.getLog(CloudDeveloperAuthHandler.class);
	
	/**
	 * Request parameter whose value becomes the cache key under which doLogin stores the new
	 * session id.
	 */
	public static final String CLIENT_REQUEST_TAG_DEVELOPER_CODE = "developerCode";
	
	/**
	 * Used by createSession when the tenant has no login_cloud_developer_mobile property set.
	 */
	private static final String DEFAULT_DEVELOPER_COMMON_MOBILE = "17299999999";
	
	/**
	 * Session attribute holding the community user's uid, because the session's own user is the
	 * shared account found by mobile.
	 */
	private static final String SESSIONKEY_DEVELOPER_UID = "developer_uid";
	
	private static final String APPCACHE_KEY_CLOUD_DEVELOPER = "cloudDeveloper";

	private HttpServletRequest request;
	private String developerCode;
	
	private CloudCommunityService cloudCommunityService;
	
    /**
     * True only when the request carries a non-blank developerCode and the community service can
     * be obtained; a lookup that throws yields false here, while the constructor makes the same
     * lookup without a guard.
     */
    public static boolean isMatch(HttpServletRequest request) {
    	String developerCode = request.getParameter(CLIENT_REQUEST_TAG_DEVELOPER_CODE);
    	if (StringUtils.isBlank(developerCode)) return false;
		
		try {
			ServiceFactory.getService(CloudCommunityService.class);
			return true;
		} catch (Exception e) {			
		}
		
		return false;
    }
    
    public CloudDeveloperManage(HttpServletRequest request) {
    	this.request = request;
    	this.developerCode = request.getParameter(CLIENT_REQUEST_TAG_DEVELOPER_CODE);
    	this.cloudCommunityService = ServiceFactory.getService(CloudCommunityService.class);
    }
    
    /**
     * Returns false when the code parameter is blank, the token is blank or no user data comes
     * back; the community user is saved before the session exists, so a later failure in
     * createSession leaves that record stored.
     */
    public boolean doLogin() throws Exception {
    	String code = request.getParameter("code");
        logger.info(String.format("CloudDeveloperManage-Message: cloud community code is %s", code));
        if(StringUtils.isBlank(code)) return false;
        
        String accessToken = CloudDeveloperTokenFetch.getAccessToken(code, request);
        logger.info(String.format("CloudDeveloperManage-Message: cloud community token present is %s", StringUtils.isNotBlank(accessToken)));
        if(StringUtils.isBlank(accessToken)) return false;
        
        CloudDeveloperUserFetch.UserData userInfo = CloudDeveloperUserFetch.getUserInfo(accessToken);
        if(userInfo == null) return false;
        logger.info(String.format("CloudDeveloperManage-Message: cloud community userInfo is %s", userInfo.toString()));
        
        cloudCommunityService.save(userInfo.convertCommunityUser());
        
    	Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
    	String session = createSession(currentCenter, userInfo.getUid());
     	logger.info("CloudDeveloperManage-Message: cloud community session created");
     	IAppCache cloudDeveloperCache = AppCache.get(APPCACHE_KEY_CLOUD_DEVELOPER);
     	int sessionTimeout = SessionDAO.getSessionTimeout(currentCenter.getTenantId());
     	// The entry expires after the tenant's session timeout, so the cached session id is kept
     	// no longer than that timeout.
     	cloudDeveloperCache.put(developerCode, session, sessionTimeout);
     	
     	return true;
    }
    
    /**
     * Every developer is logged in as the same platform user, looked up by the tenant's configured
     * mobile or the default one; throws RuntimeException when that lookup returns an empty map.
     */
    private String createSession(Account currentCenter, long uid) {
    	String mobile = SystemPropertyUtils.getProptyByTenant("login_cloud_developer_mobile", currentCenter.getTenantId());
    	if (StringUtils.isBlank(mobile)) mobile = DEFAULT_DEVELOPER_COMMON_MOBILE;
    	Lang lang = LoginLangUtils.getLoginLanguage(request);
    	Map<String,String> userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, mobile, lang.name());
    	if (MapUtils.isEmpty(userInfo)) throw new RuntimeException(String.format("No user found with mobile number: %s", mobile));
    	
    	LoginClientEnum loginClient = LoginClientEnum.CLOUD_DEVELOPER;
    	
    	String sessionId = SessionUtils.createNewSession(request, null, currentCenter, lang,
				NetAddressUtils.getRemoteHost(this.request), userInfo, loginClient);
    	
    	SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
    	sessionDAO.setAttribute(SESSIONKEY_DEVELOPER_UID, String.valueOf(uid));
    	
    	return sessionId;
    }
}
