/*
 * Creates login sessions from a user map supplied by the caller. It also keeps each user's set of
 * active sessions in a cache list, and builds guest contexts and reads stored sessions back into
 * SessionInfo objects. The createNewSession variants fill a SessionInfo, let getSessionInfo pick a
 * business partner, then call getLastSessionId. That method creates the session and writes a
 * "login" log entry. It then evicts the user's older sessions of the same client type, releases
 * data mutexes and appends the new session to the list. Last, it runs the after-login handlers.
 * For web and mobile logins by real users, the caller then registers the session as an online
 * user. The cache key holds tenant, account and user id. Eviction always runs before the new entry
 * is added, so a fresh session never evicts itself.
 */
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.SessionIdUtils;
import kd.bos.context.RequestContextCreator;
import kd.bos.context.api.ApiContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.after.LoginAfterBase;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.thirdauth.app.tencent.WxqyhLoginAfter;
import kd.bos.login.user.ConfigureationService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.util.cache.CacheLoginUtils;
import kd.bos.login.utils.account.LoginAccount;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * @Title: SessionUtils ，创建session时用到的工具类
 */
public class SessionUtils {

    /**
     * Keys read from the user map (mpUser or user) that the caller supplies; these four feed
     * orgId, userName, userOpenId and userType of every SessionInfo built here.
     */
    private static final String FORGID = "forgid";

    private static final String FTRUENAME = "ftruename";

    private static final String FOPENID = "fopenid";

    private static final String USER_TYPE = "userType";

    /**
     * Login-time pattern; each builder creates its own SimpleDateFormat from it, because that
     * class is not thread-safe and must not be shared.
     */
    private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    private static final String SESSION_UTILS_0 = "SessionUtils_0";

    private static final String SESSION_UTILS_1 = "SessionUtils_1";

    private static final String BOS_LOGIN = "bos-login";

    /**
     * Prefix of the error log written when either releaseByReLogin overload fails to release data
     * mutexes.
     */
    private static final String LOGGER_NETWORK_MUTEX_RELS_FAIL = "releaseByReLogin#";

    private static final String SUCCESS = "success";

    private static Log logger = LogFactory.getLog(SessionUtils.class);

    /**
     * Uses the tenant's default session timeout from SessionDAO, then continues down the chain
     * that ends in the ten-argument overload with copyToClient true.
     */
    public static String createNewSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter,
                                          Lang lang, String IP, Map<String,String> mpUser,
                                          LoginClientEnum clientEnum) {
        return createNewSession(request, response, currentCenter,lang, IP, mpUser, clientEnum, SessionDAO.getSessionTimeout(currentCenter.getTenantId()));
    }

    public static String createNewSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter,
                                          Lang lang, String IP, Map<String,String> mpUser, LoginClientEnum clientEnum, int timeOut) {
        return createNewSession(request, response, currentCenter, lang, IP, mpUser,clientEnum, timeOut, true);
    }

    /**
     * Main builder. It fills the SessionInfo from mpUser, creates the session through
     * getLastSessionId and returns the new global session id. needMutilClient is not passed on.
     */
    public static String createNewSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter,
                                          Lang lang, String IP, Map<String,String> mpUser, LoginClientEnum clientEnum, int timeOut, boolean copyToClient, boolean needMutilClient) {
        SessionInfo si = new SessionInfo();
        si.setTenantId(currentCenter.getTenantId());
        si.setOrgId(mpUser.get(FORGID));

        si.setUserId(mpUser.get("fid"));
        si.setUserName(mpUser.get(FTRUENAME));
        si.setUserOpenId(mpUser.get(FOPENID));
        si.setUserType(mpUser.get(USER_TYPE));

        si.setLoginIP(IP);
        si.setLanguage(lang.toString());
        si.setUid(mpUser.get("fuid"));

        // When mpUser has no sessionType the session is marked "1". excludeRemoveSession never
        // evicts type "2", so callers can protect a session by passing "2".
        if(mpUser.get("sessionType") != null){
            si.setSessionType(mpUser.get("sessionType"));
        }else{
            si.setSessionType("1");
        }

        // A WEB login from a mobile user agent is recorded as MOBILE. The changed clientEnum also
        // becomes the clientType in the cache list, so such a session only evicts earlier MOBILE
        // sessions.
        if(LoginClientEnum.WEB.equals(clientEnum) && AgentUtil.isMobile(request)) {
            clientEnum = LoginClientEnum.MOBILE;
        }
        String type = getClientString(clientEnum);
        si.setClient(type);

        // Must run after setClient, because it only copies the third-party app id and number for
        // API or WEBSERVICE clients.
        setApiClientContext(si);

        if(mpUser.get("ssoParmas") != null) {
            si.setSsoPramas((mpUser.get("ssoParmas")));
        }

        si.setAccountId(currentCenter.getAccountId());
        SimpleDateFormat df = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);//设置日期格式
        si.setLoginTime(df.format(new Date()));    // new Date()为获取当前系统时间

        String bizPartnerId = mpUser.get("fbizpartnerid");
        // getSessionInfo changes si in place and returns the same object, so this reassignment
        // only keeps the call chain readable.
        si = getSessionInfo(currentCenter, si, bizPartnerId);

        logger.info("onlineUserInfo===>"+type);
        String sessionId = getLastSessionId(request,response, clientEnum, si, timeOut, copyToClient);
        // Only web and mobile sessions are counted as online users. The user must also have a fid
        // that is neither "0" nor "-1", the user id that guest sessions in this class use.
        boolean typeFlag = LoginClientEnum.WEB.getDesc().equals(type) || LoginClientEnum.MOBILE.getDesc().equals(type);
        boolean noGuestFlag = mpUser.get("fid") != null && !"0".equals(mpUser.get("fid"))&& !"-1".equals(mpUser.get("fid"));
        setOnlineUser(typeFlag, noGuestFlag, sessionId, type, timeOut);

        return sessionId;

    }

    /**
     * Registers the session with OnlineUserUtil. Any failure is only logged, so a problem in
     * online tracking never blocks a login that has already created its session.
     */
    private  static  void setOnlineUser(boolean typeFlag, boolean noGuestFlag, String sessionId, String type, int timeOut){
        if(typeFlag && noGuestFlag) {
            try{
                OnlineUserUtil.login(sessionId, type,  timeOut);
            }catch (Exception e){
                logger.error("onlineUser====>"+e.getMessage());
            }
        }

    }


    /**
     * Sets bizPartnerId only when the public parameter enable_switch_bizpartner is true and the
     * user has at least one partner whose first id is not 0. Example: with partners [7, 9], a
     * requested "9" is kept, while "5", "0" or an empty value falls back to "7". Any failure is
     * logged and si is returned unchanged, for example a non-numeric userId that makes parseLong
     * throw, or a missing service.
     */
    private static SessionInfo getSessionInfo(Account currentCenter, SessionInfo si, String bizPartnerId) {
        try{
            SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
            Object enableSwitchBizpartner = systemParamService.loadPublicParameterFromCache("enable_switch_bizpartner");
            if(enableSwitchBizpartner!=null && Boolean.parseBoolean(enableSwitchBizpartner.toString())) {
                List<Long> bizPartnerIdList = UserServiceHelper.getBizPartnerByUserId(Long.parseLong(si.getUserId()));
                if(bizPartnerIdList==null || bizPartnerIdList.size()<=0 || bizPartnerIdList.get(0)==0) {
                    return si;
                }

                if(kd.bos.util.StringUtils.isNotEmpty(bizPartnerId)&&!bizPartnerId.equals("0") ) {
                    if(bizPartnerIdList.contains(Long.parseLong(bizPartnerId))) {
                        si.setBizPartnerId(bizPartnerId);
                    }else {
                        si.setBizPartnerId(bizPartnerIdList.get(0).toString());
                    }
                }else {
                    si.setBizPartnerId(bizPartnerIdList.get(0).toString());
                }
            }
        }catch(Exception e){
            logger.error("getSessionInfo#"+e);
        }
        return si;
    }

    /**
     * Copies the app id and app number from the thread's ApiContext, but only for API and
     * WEBSERVICE clients. Nothing changes when no ApiContext is bound.
     */
    public static void setApiClientContext(SessionInfo si) {
        if(LoginClientEnum.API.getDesc().equals(si.getClient()) ||
           LoginClientEnum.WEBSERVICE.getDesc().equals(si.getClient())){
            ApiContext context = ApiContext.get();
            if(context != null) {
                si.setApi3rdAppId(StringUtils.getStringValue(context.getAppId()));
                si.setApi3rdAppNum(context.getAppNum());
            }
        }
    }

    /**
     * Creates the session, logs it and applies the single-login rule. Without a response the
     * session is created with the explicit timeout. With one, the servlet variant is used, which
     * can write the session to the client when copyToClient is true, and timeOut is not passed.
     */
    private static String getLastSessionId(HttpServletRequest request, HttpServletResponse response, LoginClientEnum clientEnum, SessionInfo si,
                                           int timeOut, boolean copyToClient, boolean needMutilClient) {
        String sessionString;
        if(response == null) {
            sessionString = SessionManager.newSession(si, timeOut);
        } else {
            sessionString = SessionManager.newSession(request, response, si, copyToClient);
        }
        // The Account is rebuilt from the SessionInfo so that the login log goes to the account
        // the session belongs to.
        Account currentCenter =
                LoginAccountFactory.createInstanceBySession(si,Optional.empty()).getAccount();
        SessionParams params = new SessionParams();
        params.setClientEnum(clientEnum);
        params.setIP(si.getLoginIP());
        LoginLogUtils.addLog(currentCenter, LoginLogUtils.initLoginLogInfo(si, params, "login"), sessionString, si);
        // The list key has no client suffix, so one list holds every client type of a user.
        // Example: tenant "t1", account "100", user "42" gives "t1100_42".
        String cacheKey = getCachkeyByClient(si.getUserId(), si.getTenantId(), si.getAccountId());
        boolean isNoNeed = SessionUtils.getIsNoNeed(si.getTenantId());
        // API and WEBSERVICE logins never evict other sessions, whatever the tenant's
        // terminalLimit setting says.
        if(LoginClientEnum.API == clientEnum || LoginClientEnum.WEBSERVICE == clientEnum){
            isNoNeed = true;
        }
        if(!isNoNeed){
            //踢用户
            noNeedMoreLogin(si, clientEnum, cacheKey, params);
            // Runs in the context of the new session, after the old sessions are gone, so locks
            // from the user's earlier logins can be released.
            releaseByReLogin(sessionString, si, clientEnum);
        }

        // Saving must follow the eviction in noNeedMoreLogin. Otherwise the loop would see the new
        // session's entry and remove it. The entry is saved even when eviction is skipped.
        saveCacheData(sessionString, cacheKey,clientEnum.toString(), timeOut);
        // Any exception from the after-login handlers reaches the caller, and by then the session
        // has already been removed.
        handleAfterLogin(request,si,sessionString);
        return sessionString;
    }

    /**
     * 是否是多终端重复登录的特殊用户id
     * @param tenantId
     * @param userId
     * @return
     */
    public static boolean isMultiClientUserId(String tenantId, String userId){

        // A user may hold several sessions of one client type if the id equals the tenant's
        // allow_multiclient_user_id property, or equals the fixed id checked next. The comparison
        // is exact and case-sensitive.
        String specailUserId = SystemPropertyUtils.getProptyByTenant("allow_multiclient_user_id",tenantId);
        if(StringUtils.isNotEmpty(specailUserId) && specailUserId.equals(userId)){
            return true;
        }
        if(("2012251852669732864").equals(userId)){
            return true;
        }
        return false;
    }
    /**
     * 
     * 读取公共参数 multi_login_ip，未配置时默认为 false
     * @param currentCenter
     * @return
     */
    private static boolean getMultiLoginIp(Account currentCenter) {
        // Only a real Boolean true enables the IP-aware message. A String "true", any other type,
        // or a missing key all give false.
        Map<String, Object> commonParameters = ConfigureationService.getCommonParameters(currentCenter);
        Object multiLoginIp = commonParameters.get("multi_login_ip");
        if (null == multiLoginIp) {
            return false;
        }
        if ((multiLoginIp instanceof Boolean)) {
            return ((Boolean) multiLoginIp).booleanValue();
        }else {
            return false;
        }
    }


    /**
     * 登录后处理用户
     *
     * @param request
     * @param si
     * @param sessionString
     */

    private static void handleAfterLogin(HttpServletRequest request, SessionInfo si, String sessionString) {
        // The global session id is set before the handlers run, so each handler can see which
        // session it is handling.
        si.setGloableSessionId(sessionString);
        // The property holds comma-separated bean names for the request's tenant, for example "a,
        // b". Each name is trimmed before lookup and the handlers run in the listed order.
        String loginAfterClasses = SystemPropertyUtils.getProptyByTenant("login.after.handle.classes",
                RevProxyUtil.getTenantCode(request));
        if (kd.bos.util.StringUtils.isNotEmpty(loginAfterClasses)) {
            String[] classes = loginAfterClasses.split(",");
            LoginAfterBase loginHandler;
            for (String loginClass : classes) {
                try {
                    loginHandler = (LoginAfterBase) BeanUtils.getBean(loginClass.trim());
                    loginHandler.handling(request, si);
                } catch (Exception e) {
                    // If one handler fails, the new session is removed and the error is rethrown,
                    // so no half-finished session stays behind. Later handlers and the WeChat Work
                    // handler do not run.
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    try {
                        SessionManager.removeSession(sessionString);
                    } catch (Exception ex) {
                        logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
                    }
                    throw e;
                }
            }
        }

        // Runs after every configured handler on every login that reaches this point.
        LoginAfterBase wxqyhLoginAfter = new WxqyhLoginAfter();
        wxqyhLoginAfter.handling(request,si);
    }

    /**
     * 按租户读取 login.session.terminalLimit，为 true 时不踢出已有会话
     */
    public static boolean getIsNoNeed(String tenantId) {
        // Looks for "<tenantId>_login.session.terminalLimit" first, for example
        // "t1_login.session.terminalLimit", and falls back to the global property when that is
        // empty. Any exception gives false, which means other sessions are evicted. A null
        // tenantId makes the StringBuilder constructor throw, which also gives false.
        boolean isNONeed = false;
        try {
            String needString = System.getProperty(new StringBuilder(tenantId).append("_").append("login.session.terminalLimit").toString());
            if (kd.bos.util.StringUtils.isEmpty(needString))
                needString = System.getProperty("login.session.terminalLimit");
            isNONeed = StringUtils.getBooleanValue(needString);
        }catch (Exception e){
            logger.error(e);
        }
        return  isNONeed;
    }

    /**
     * 取session存储的Key类型，所有客户端通用
     */
    public static String getSessionKeyType() {
        return "";
    }


    /**
     * Key for one user and one client type. It is the three-argument key followed by "_" and
     * clientEnum's string form. It is null when either the user id or the client is null.
     */
    public static String getCachkeyByClient(String session, String tenantId, String  accountId, LoginClientEnum clientEnum){
        String cacheKey = null;
        if((clientEnum != null) && (session != null)){
            cacheKey = tenantId + accountId +"_"+ session +"_"+clientEnum;
        }
        return cacheKey;
    }


    /**
     * Key for a user's list of sessions, as tenantId + accountId + "_" + user id. It is null when
     * the user id is null, so callers must pass a non-null id. Tenant and account are joined with
     * no separator.
     */
    public static String getCachkeyByClient(String session, String tenantId, String accountId){
        String cacheKey = null;
        if(session != null){
            cacheKey = tenantId + accountId +"_"+ session;
        }
        return cacheKey;
    }

    public static String createNewSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter, Lang lang, String IP, Map<String, String> mpUser, Map<String, String> appLoginInfo,
                                          LoginClientEnum clientEnum){
        return createNewSession(request, response, currentCenter, lang, IP, mpUser, appLoginInfo, clientEnum, SessionDAO.getSessionTimeout(currentCenter.getTenantId()));
    }

    /**
     * Variant for logins that carry app data. yzjAppId and yzjAppTicket come from appLoginInfo and
     * the session is always copied to the client. Unlike the main builder it sets no sessionType
     * and does not turn WEB into MOBILE for mobile agents.
     */
    public static String createNewSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter, Lang lang, String IP, Map<String, String> mpUser, Map<String, String> appLoginInfo,
                                          LoginClientEnum clientEnum, int timeOut) {
        SessionInfo si = new SessionInfo();
        si.setTenantId(currentCenter.getTenantId());
        si.setOrgId(mpUser.get(FORGID));
        si.setUserId(mpUser.get("fid"));
        si.setUserName(mpUser.get(FTRUENAME));
        si.setUserOpenId(mpUser.get(FOPENID));
        si.setUserType(mpUser.get(USER_TYPE));
        si.setLoginIP(IP);
        si.setLanguage(lang.toString());
        si.setClient(getClientString(clientEnum));
        si.setUid(mpUser.get("fuid"));
        si.setAccountId(currentCenter.getAccountId());

        SimpleDateFormat df = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);//设置日期格式
        si.setLoginTime(df.format(new Date()));    // new Date()为获取当前系统时间

        si.setYzjAppId(appLoginInfo.get("yzjAppId"));
        si.setYzjAppTicket(appLoginInfo.get("yzjAppTicket"));
        setApiClientContext(si);
        String type = getClientString(clientEnum);
        si.setClient(type);
        String bizPartnerId = mpUser.get("fbizpartnerid");
        si = getSessionInfo(currentCenter, si, bizPartnerId);
        final String sessionId = getLastSessionId(request,response, clientEnum, si, timeOut, true);
        //增加用户在线
        boolean typeFlag = LoginClientEnum.WEB.getDesc().equals(type) || LoginClientEnum.MOBILE.getDesc().equals(type);
        boolean noGuestFlag = mpUser.get("fid") != null && !"0".equals(mpUser.get("fid")) && !"-1".equals(mpUser.get("fid"));
        setOnlineUser(typeFlag, noGuestFlag, sessionId, type, timeOut);
        return sessionId;
    }

    /**
     * Returns false for an empty id. When the request carries a tenant code, the session's stored
     * tenantId must match it, ignoring case. When there is no tenant code, any non-empty id
     * passes.
     */
    public static boolean verifyCookieSession(HttpServletRequest request, String globalSessionId){
        if (kd.bos.util.StringUtils.isEmpty(globalSessionId)) {
            return false;
        }
        String reqTenantNo = RevProxyUtil.getTenantCode(request);

        if(!kd.bos.util.StringUtils.isEmpty(reqTenantNo)){
            SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
            String sessionTenantId = sessionDAO.getAttribute("tenantId");
            return reqTenantNo.equalsIgnoreCase(sessionTenantId);
        }
        return true;
    }

    /***
     * 取客户端标识
     * @param clientEnum
     * @return
     */
    public static String getClientString(LoginClientEnum clientEnum) {
        return LoginClientEnum.getClientDescForLevel1(clientEnum);
    }

    /**
     * Reads one cached value under the per-client key and always returns a one-element array,
     * which holds null when nothing is cached.
     */
    public static String[] getGlobalSessionByUserId(String userId, String tenantId, String accountId, LoginClientEnum clientEnum) {
        String cacheKey = getCachkeyByClient(userId, tenantId, accountId, clientEnum);
        String sessionId = CacheLoginData.getAttribute(getSessionKeyType(),cacheKey);
        return new String[]{sessionId};
    }

    /**
     * 设置通知信息
     * @param globalSessionId
     * @param notifyMessage
     */
    public static void setLoginExitMessageBySessionId(String globalSessionId, String notifyMessage) {
        // The message lives as long as the session it belongs to, because the timeout comes from
        // that session id.
        setLoginExitMessageBySessionId(globalSessionId,notifyMessage,SessionIdUtils.getTimeout(globalSessionId));
    }

    public static void setLoginExitMessageBySessionId(String globalSessionId, String notifyMessage, int timeOut) {
        // The key comes from LoginUtils.getExistsCachkey. The reader methods below must use the
        // same key and type to find the message.
        CacheLoginData.setAttribute("",LoginUtils.getExistsCachkey(globalSessionId), notifyMessage, timeOut);
    }

    public static String getLoginExitMessageBySessionId(String globalSessionId){
        return CacheLoginData.getAttribute("",LoginUtils.getExistsCachkey(globalSessionId));
    }

    public static String getLoginExitMessageBySessionId(String globalSessionId, String type){
        return CacheLoginData.getAttribute(type,LoginUtils.getExistsCachkey(globalSessionId));
    }

    /**
     * Builder for callers without an HTTP request or response. It adds accCompanyId, skips mobile
     * detection and after-login handlers, and uses the reduced getLastSessionId below.
     */
    public static String createNewSession4WS(Account currentCenter, Lang lang, String IP, Map<String, String> mpUser,
                                             LoginClientEnum clientEnum, int timeOut) {
        SessionInfo si = new SessionInfo();
        si.setTenantId(currentCenter.getTenantId());
        si.setOrgId(mpUser.get(FORGID));
        si.setUserId(mpUser.get("fid"));
        si.setUserName(mpUser.get(FTRUENAME));
        si.setUserOpenId(mpUser.get(FOPENID));
        si.setUserType(mpUser.get(USER_TYPE));
        si.setLoginIP(IP);
        si.setLanguage(lang.toString());
        si.setUid(mpUser.get("fuid"));
        si.setClient(getClientString(clientEnum));
        setApiClientContext(si);
        si.setAccountId(currentCenter.getAccountId());
        SimpleDateFormat df = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);//设置日期格式
        si.setLoginTime(df.format(new Date()));    // new Date()为获取当前系统时间
        si.setAccCompany(mpUser.get("accCompanyId"));
        String bizPartnerId = mpUser.get("fbizpartnerid");
        si = getSessionInfo(currentCenter, si, bizPartnerId);
        return getLastSessionId(clientEnum, si, timeOut);
    }

    /**
     * Unlike the servlet path, it also treats NEWAPI as a client that never evicts. It returns
     * before saving when no eviction applies, so those sessions are never added to the user's
     * cache list.
     */
    private static String getLastSessionId(LoginClientEnum clientEnum,  SessionInfo si, int timeOut) {

        String sessionString = SessionManager.newSession(si, timeOut);
        Account currentCenter =
                LoginAccountFactory.createInstanceBySession(si, Optional.empty()).getAccount();
        SessionParams params = new SessionParams();
        params.setClientEnum(clientEnum);
        params.setIP(si.getLoginIP());
        LoginLogUtils.addLog(currentCenter, LoginLogUtils.initLoginLogInfo(si, params, "login"), sessionString, si);

        String cacheKey = getCachkeyByClient(si.getUserId(), si.getTenantId(), si.getAccountId());
        boolean isNoNeed = SessionUtils.getIsNoNeed(si.getTenantId());
        if(LoginClientEnum.API == clientEnum || LoginClientEnum.WEBSERVICE == clientEnum || LoginClientEnum.NEWAPI == clientEnum){
            isNoNeed = true;
        }
        if(isNoNeed) {
            return sessionString;
        }

        noNeedMoreLogin(si, clientEnum, cacheKey, params);

        releaseByReLogin(sessionString, si, clientEnum);

        saveCacheData(sessionString, cacheKey, clientEnum.toString(), timeOut);
        return sessionString;
    }

    /**
     * Evicts the user's sessions of the same client type. The list is walked from the end because
     * removeListObject works by index, and removing index i does not shift the lower indices still
     * to be visited. Example: entries [WEB a, MOBILE b, WEB c] for a WEB login remove c, then a,
     * and leave b.
     */
    private static void noNeedMoreLogin(SessionInfo si, LoginClientEnum clientEnum, String cacheKey,
                                        SessionParams params) {
        Account currentCenter;
        currentCenter = LoginAccountFactory.createInstanceByRequestContext(Optional.empty()).getAccount();

        String[] list = CacheLoginUtils.getList(cacheKey);
        for (int i = list.length - 1; i >= 0; i--) {
            String userInfo = list[i];
            try {
                // A bad entry, or a failure during one removal, is only logged, and the loop goes
                // on with the next index.
                Map cast = JSONUtils.cast(userInfo, Map.class);
                String sessionId = (String) cast.get("sessionId");
                String clientType = (String) cast.get("clientType");
                if (sessionId != null && clientEnum.toString().equals(clientType)) {
                    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
                    // Guest sessions and sessions of type "2" stay active and keep their list
                    // entry.
                    if(excludeRemoveSession(sessionDAO, si)){
                        continue;
                    }
                    SessionManager.removeSession(sessionId);
                    LoginLogUtils.addLog(currentCenter, LoginLogUtils.initLoginLogInfo(si, params, "remove"), sessionId, si);
                    // The exit message is stored under the old session's id, so that client can
                    // show why it was signed out. With multi_login_ip it includes the new login's
                    // IP, otherwise only the time.
                    boolean multiLoginIp = getMultiLoginIp(currentCenter);
                    String loginExitMessageBySessionId;
                    if (multiLoginIp) {
                        loginExitMessageBySessionId = String.format(ResManager.loadKDString("您的账户已于%1s在设备%2s登录，您被迫下线。若非本人操作，您的登录密码可能泄露，请及时修改。", "SessionUtils_4", "bos-login", new Object[0]), DateUtils.getDateTime(), si.getLoginIP());
                    } else {
                        loginExitMessageBySessionId = String.format(ResManager.loadKDString("您的账户已于%s在其他机器登录，您被迫下线。若非本人操作，您的登录密码可能泄露，请及时修改。", "SessionUtils_7", "bos-login", new Object[0]), DateUtils.getDateTime());
                    }
                    setLoginExitMessageBySessionId(sessionId, loginExitMessageBySessionId);
                    CacheLoginUtils.removeListObject(cacheKey, i);
                }
            }
            catch (Exception e) {
                logger.error(e);
            }
        }
        // The mutex release here uses a context built from params and si. The caller releases
        // again with the new session id.
        releaseByReLogin(si, params);
    }

    private static void releaseByReLogin(SessionInfo si, SessionParams params) {
        try {
            // A request context is built first because the dispatched DataMutexService call runs
            // in the current context. Errors are caught as well as Exceptions, so a failed release
            // never stops the login.
            RequestContextCreator.createForOnlySesssion(params.getSessionId(), si , params.getClientEnum().toString());
            DispatchServiceHelper.invokeBOSService("DataMutexService", "releaseByReLogin");
        }
        catch (Exception e) {
            logger.error(LOGGER_NETWORK_MUTEX_RELS_FAIL, e);
        }
        catch (Error er) {
            logger.error(LOGGER_NETWORK_MUTEX_RELS_FAIL, er);
        }
    }

    private static void releaseByReLogin(String sessionString, SessionInfo si, LoginClientEnum clientEnum) {
        try {
            RequestContextCreator.createForOnlySesssion(sessionString, si , clientEnum.toString());
            DispatchServiceHelper.invokeBOSService("DataMutexService", "releaseByReLogin");
        }
        catch (Exception e) {
            logger.error(LOGGER_NETWORK_MUTEX_RELS_FAIL, e);
        }
        catch (Error er) {
            logger.error(LOGGER_NETWORK_MUTEX_RELS_FAIL, er);
        }
    }

    /**
     * Appends {"sessionId", "clientType"} as JSON to the user's list, with the session timeout and
     * a size argument of 100. noNeedMoreLogin and checkSessionLimit read this same format.
     * Failures are only logged, so that session then cannot be found for eviction.
     */
    private static void saveCacheData(String sessionString, String cacheKey, String clientType, int timeOut) {
        try {
            Map<String, String> map = new HashMap(8);
            map.put("sessionId", sessionString);
            map.put("clientType", clientType);
            CacheLoginUtils.addList(cacheKey, new String[] { JSONUtils.toString(map) }, timeOut, 100);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Binds a guest context for the tenant in the request, with an empty global session id.
     */
    public static void createDefaultRequestContext(HttpServletRequest request, String accountId, String loginType){

        SessionInfo si = getGuestSessionData(request,accountId,loginType);
        RequestContextCreator.create(request,"", si);
    }

    /**
     * Guest values: user id and uid "-1", userType "1", loginOrg "0". The "-1" id is what
     * excludeRemoveSession and the online-user check treat as a guest.
     */
    private static SessionInfo getGuestSessionData(HttpServletRequest request, String accountId, String clientType){
        SessionInfo si = new SessionInfo();

        String tenantId = RevProxyUtil.getTenantCode(request);
        si.setTenantId(tenantId);
        si.setSandboxId("");
        si.setUserId("-1");
        si.setUserName("Guest");
        si.setUserOpenId("");
        si.setUserType("1");
        si.setYzjAppId("");
        si.setYzjAppTicket("");
        si.setLanguage(LoginLangUtils.getLoginLanguage(request).toString());
        si.setUid("-1");
        si.setAccountId(accountId);
        si.setClient(clientType);
        si.setLoginOrg("0");
        return si;
    }

    /**
     * success starts as true. It becomes false only when the terminal limit is not set and the
     * user already has a WEB session whose id differs from the request's cookie session. When no
     * WEB entry exists it stays true. An exception keeps the value set before it, and userId is
     * always added.
     */
    public static Map<String, Object> checkSessionLimit(HttpServletRequest request, Account currentCenter, String userId, Lang lang) {
        Map<String, Object> result = new HashMap<>(8);
        result.put(SUCCESS, true);

        try {
            if (!getIsNoNeed(currentCenter.getTenantId())) {
                String globalSessionId = LoginUtils.getKDCookieValue(request);
                Map<String, String> userInfo = LoginUserService.getErpUserInfoByUserId(currentCenter, userId, lang.name());

                String cacheKey = getCachkeyByClient(userInfo.get("fid"), currentCenter.getTenantId(), currentCenter.getAccountId());

                String[] list = CacheLoginUtils.getList(cacheKey);
                String sessionId = null;
                // Only the first WEB entry in list order is compared. Any later WEB entries are
                // ignored.
                for (String s : list) {
                    Map<String, String> cast = JSONUtils.cast(s, Map.class);
                    if (LoginClientEnum.WEB.toString().equals(cast.get("clientType"))) {
                        sessionId = cast.get("sessionId");
                        break;
                    }
                }

                if (kd.bos.util.StringUtils.isNotEmpty(sessionId)) {
                    if (kd.bos.util.StringUtils.isNotEmpty(globalSessionId) && globalSessionId.equals(sessionId)) {
                        result.put(SUCCESS, true);
                    } else {
                        result.put(SUCCESS, false);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("checkSessionLimit异常：" + e);
        }
        result.put("userId", userId);

        return result;
    }

    /**
     * Uses the cluster name as the sandbox id and binds the context to a guest global session id
     * from LoginUtils. For API requests the isAPI flag is passed on to LoginUtils.
     */
    public static void getGuestSessionRequestContext(HttpServletRequest request, HttpServletResponse response, boolean isAPI) {
        SessionInfo si = getGuestSessionData(request, Instance.getClusterName());
        String globalSessionId = LoginUtils.getGuestGloalSessionId(request, response, isAPI);
        RequestContextCreator.create(request,globalSessionId, si);
    }

    /**
     * Takes account and tenant from the request through LoginAccountFactory. The client becomes
     * MOBILE only when the logintype parameter equals "mobile", ignoring case, and WEB otherwise.
     */
    private static SessionInfo getGuestSessionData(HttpServletRequest request, String sandboxId) {
        SessionInfo si = new SessionInfo();
        si.setSandboxId(sandboxId);
        si.setUserId("-1");
        si.setUserName("Guest");
        si.setUserOpenId("");
        si.setUserType("1");
        si.setYzjAppId("");
        si.setYzjAppTicket("");
        si.setLanguage(LoginLangUtils.getLoginLanguage(request).toString());
        si.setUid("-1");
        LoginAccount loginAccount =
                LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty());
        Account currentCenter = loginAccount.getAccount();
        si.setAccountId(currentCenter.getAccountId());
        si.setTenantId(loginAccount.getTenantId());
        String loginType = request.getParameter("logintype");
        String lType = LoginClientEnum.WEB.getDesc();
        if("mobile".equalsIgnoreCase(loginType)){
            lType = LoginClientEnum.MOBILE.getDesc();
        }
        si.setClient(lType);
        si.setLoginOrg("0");

        return si;
    }

    /**
     * Guest data without a request. The account is resolved from the given account id and tenant,
     * and the client is always WEB.
     */
    public static SessionInfo getGuestSessionData(String sandboxId, String tenantId, String accountId, Lang lang) {
        SessionInfo si = new SessionInfo();
        si.setTenantId(tenantId);
        si.setSandboxId(sandboxId);
        si.setUserId("-1");
        si.setUserName("Guest");
        si.setUserOpenId("");
        si.setUserType("1");
        si.setYzjAppId("");
        si.setYzjAppTicket("");
        si.setLanguage(lang.toString());;
        si.setUid("-1");
        Account currentCenter =
                LoginAccountFactory.createInstanceByCustom(accountId, tenantId).getAccount();
        si.setAccountId(currentCenter.getAccountId());
        String lType = LoginClientEnum.WEB.getDesc();
        si.setClient(lType);
        si.setLoginOrg("0");

        return si;
    }

    /**
     * The sessionDAO argument is replaced by one looked up from globalSessionId, so the value
     * passed in has no effect. Only the listed attributes are returned.
     */
    public static Map<String, String> getSessionInfo(SessionDAO sessionDAO, String globalSessionId) {
        sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
        Map sessionInfo = sessionDAO.getAttributesAsMap(new String[]{
                "tenantId",
                "sandboxId",
                "language",
                "userId",
                "userName",
                "userOpenId",
                "orgId",
                "userType",
                "yzjAppId",
                "yzjAppTicket",
                "accountId",
                "uid",
                "loginOrg",
                "client",
                "api3rdAppId",
                "api3rdAppNum"
        });
        return sessionInfo;
    }

    /**
     * Builds the same SessionInfo as createNewSession4WS, including the business-partner choice,
     * but creates no session. The caller decides what to do with it.
     */
    public static SessionInfo createSessionInfo(Account currentCenter, Lang lang, Map<String, String> user, String IP, LoginClientEnum clientEnum) {
        SessionInfo si = new SessionInfo();
        si.setTenantId(currentCenter.getTenantId());
        si.setOrgId(user.get(FORGID));

        si.setUserId(user.get("fid"));
        si.setUserName(user.get(FTRUENAME));
        si.setUserOpenId(user.get(FOPENID));
        si.setUserType(user.get(USER_TYPE));

        si.setLoginIP(IP);
        si.setLanguage(lang.toString());
        si.setUid(user.get("fuid"));
        si.setClient(getClientString(clientEnum));
        setApiClientContext(si);
        si.setAccountId(currentCenter.getAccountId());
        SimpleDateFormat df = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);//设置日期格式
        si.setLoginTime(df.format(new Date()));    // new Date()为获取当前系统时间


        si.setAccCompany(user.get("accCompanyId"));

        String bizPartnerId = user.get("fbizpartnerid");
        si = getSessionInfo(currentCenter, si, bizPartnerId);
        return si;
    }

    public static String createNewSession(HttpServletRequest request, HttpServletResponse response,
                                          Account currentCenter, Lang lang, String IP, Map<String, String> mpUser,
                                          LoginClientEnum clientEnum, int timeOut, boolean copyToClient) {
        return createNewSession(request, response, currentCenter, lang, IP, mpUser, clientEnum, timeOut, copyToClient, false);
    }

    public static String getLastSessionId(HttpServletRequest request, HttpServletResponse response,
                                          LoginClientEnum clientEnum, SessionInfo si, int timeOut, boolean copyToClient) {
        return getLastSessionId(request, response, clientEnum, si, timeOut, copyToClient, false);
    }

    /**
     * Rebuilds a SessionInfo from stored attributes. An unknown or empty session gives an empty
     * SessionInfo instead of null.
     */
    public static SessionInfo getSessinInfoBySessionId(String globalSessionId) {
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
        Map sessionMap = sessionDAO.getAttributesAsMap(new String[]{
                "tenantId",
                "sandboxId",
                "language",
                "userId",
                "userName",
                "userOpenId",
                "orgId",
                "userType",
                "yzjAppId",
                "yzjAppTicket",
                "kdCsrfToken",
                "accountId",
                "uid",
                "loginIP",
                "loginOrg",
                "client",
                "accCompanyId",
                "api3rdAppId",
                "api3rdAppNum",
                "bizPartnerId"
        });
        SessionInfo sessionInfo = new SessionInfo();

        if (MapUtils.isEmpty(sessionMap)) {
            return sessionInfo;
        }
        sessionInfo.setTenantId((String)sessionMap.get("tenantId"));
        sessionInfo.setSandboxId((String)sessionMap.get("sandboxId"));
        sessionInfo.setOrgId((String)sessionMap.get("orgId"));
        sessionInfo.setUserId((String)sessionMap.get("userId"));
        sessionInfo.setUserName((String)sessionMap.get("userName"));
        sessionInfo.setUserOpenId((String)sessionMap.get("userOpenId"));
        sessionInfo.setUserType((String)sessionMap.get("userType"));
        sessionInfo.setYzjAppId((String)sessionMap.get("yzjAppId"));
        sessionInfo.setYzjAppTicket((String)sessionMap.get("yzjAppTicket"));
        sessionInfo.setLanguage((String)sessionMap.get("language"));
        sessionInfo.setUid((String)sessionMap.get("uid"));
        sessionInfo.setAccCompany((String)sessionMap.get("accCompanyId"));
        sessionInfo.setAccountId((String)sessionMap.get("accountId"));

        String client = (String)sessionMap.get("client");
        sessionInfo.setClient(client);
        // The third-party app fields are restored only when the client equals "api", ignoring
        // case. Other clients leave them unset even if they were stored.
        if("api".equalsIgnoreCase(client)){
            sessionInfo.setApi3rdAppId((String)sessionMap.get("api3rdAppId"));
            sessionInfo.setApi3rdAppNum((String)sessionMap.get("api3rdAppNum"));
        }
        sessionInfo.setLoginOrg((String)sessionMap.get("loginOrg"));
        sessionInfo.setBizPartnerId((String)sessionMap.get("bizPartnerId"));
        sessionInfo.setKdCsrfToken((String)sessionMap.get("kdCsrfToken"));
        sessionInfo.setLoginIP((String)sessionMap.get("loginIP"));
        return sessionInfo;
    }

    /**
     * Returns true for sessions that eviction must leave alone: guests with user id "-1", user id
     * "0", and sessionType "2". All other sessions can be evicted.
     */
    private static boolean excludeRemoveSession(SessionDAO sessionDAO, SessionInfo si) {
        String userId = sessionDAO.getAttribute("userId");
        if("-1".equals(userId) || "0".equals(userId)) {
            return true;
        }
        String sessionType = sessionDAO.getAttribute("sessionType");
        if("2".equals(sessionType)) {
            return true;
        }
        return false;
    }
}
