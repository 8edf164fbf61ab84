/*
 * Creates a login session for an authenticated user and returns its id. createNewSession0 builds a
 * SessionInfo from the user map and account, then adds the level-1 client, API app ids, app type
 * and business partner. getSessionId then registers the session, logs the login, and
 * force-logs-out older sessions of the same user and client label unless multi-terminal login
 * applies. It also records the new session in a cached list and runs post-login handlers. The
 * session id and cache key are written onto SessionParams and read by later steps, so their order
 * matters; only after all of this is a CreateSessionEvent posted to the listeners on the instance
 * EventBus.
 */
package kd.bos.login.service.session.impl;

import com.google.common.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.SessionIdUtils;
import kd.bos.context.RequestContextCreator;
import kd.bos.context.api.ApiContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.after.LoginAfterBase;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.service.session.SessionService;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.service.session.event.CreateSessionEvent;
import kd.bos.login.thirdauth.app.tencent.WxqyhLoginAfter;
import kd.bos.login.user.ConfigureationService;
import kd.bos.login.util.cache.CacheLoginUtils;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.DateUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.OnlineUserUtil;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.RevProxyUtil;

/**
 * 用户会话服务实现
 */
public class SessionServiceImpl implements SessionService {

    /**
     * Keys read from the user map returned by params.getMpUser().
     */
    private static final String FORGID = "forgid";

    private static final String FTRUENAME = "ftruename";

    private static final String FOPENID = "fopenid";

    private static final String USER_TYPE = "userType";

    /**
     * 24-hour pattern used to stamp the session's login time.
     */
    private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    private static final String BOS_LOGIN = "bos-login";

    private static Log logger = LogFactory.getLog(SessionServiceImpl.class);

    /**
     * Per-instance bus; a Guava EventBus calls subscribers on the posting thread, and their
     * exceptions are logged by Guava rather than thrown back to the login.
     */
    private EventBus eventBus = new EventBus();

    @Override
    public void listenSessionEvent(Object object) {

        // Guava invokes this object's @Subscribe methods for each posted CreateSessionEvent.
        eventBus.register(object);
    }

    @Override
    public String getSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter, SessionParams params) {

        // Never looks up an existing session; every call creates a new one.
        return createNewSession(request, response, currentCenter, params);
    }

    @Override
    public String createNewSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter, SessionParams params) {

        // If session creation throws, the event below is never posted.
        String sessionId = createNewSession0(request, response, currentCenter, params);

        sendCreateSessionEvent(request, response, currentCenter, params, sessionId);

        return sessionId;
    }

    protected String createNewSession0(HttpServletRequest request, HttpServletResponse response, Account currentCenter, SessionParams params) {

        Map<String, String> userInfo = params.getMpUser();
        // mpUser and params.getLang() must be non-null here, or initLoginSession throws.
        SessionInfo si = initLoginSession(currentCenter, params);

        // Must run before setApiClientContext, which reads the client description set here.
        si.setClient(getClientEnumLevel1(request, params).getDesc());
        // 当登录类型为api或者其他api接口调用时增加应用应用id和应用编码的session
        setApiClientContext(si);
        // initAppType may also write "dd" back into params, which changes the label built by
        // doAppTypeEnum.
        si.setAppType(initAppType(params, request));
        // 获取公有化参数开启用户多商务合作伙伴，同时缓存中存在多商务合作伙伴id进行赋值

        String bizPartnerId = userInfo.get("fbizpartnerid");
        // bizPartnerId may be null or "0"; getSessionInfo then picks the user's first partner.
        getSessionInfo(si, bizPartnerId);
        si.setThirdAppTypeID(params.getThirdAppTypeID());
        si.setLightAppId(params.getLightAppId());
        return getSessionId(request, response, params, si);
    }

    /**
     * A WEB login whose user agent looks mobile is treated as MOBILE before mapping to the level-1
     * client.
     */
    protected LoginClientEnum getClientEnumLevel1(HttpServletRequest request, SessionParams params) {

        LoginClientEnum clientEnum = params.getClientEnum();
        if (LoginClientEnum.WEB.equals(clientEnum) && AgentUtil.isMobile(request)) {
            clientEnum = LoginClientEnum.MOBILE;
        }

        return LoginClientEnum.getClientForLevel1(clientEnum);
    }

    protected void sendCreateSessionEvent(HttpServletRequest request, HttpServletResponse response, Account currentCenter, SessionParams params, String sessionId) {

        // The event carries both the level-1 client and the original client enum from params.
        CreateSessionEvent event = new CreateSessionEvent(sessionId, getClientEnumLevel1(request, params), params.getClientEnum(), params.getMpUser(), params, currentCenter);
        // 设置请求提交的数据
        event.trySetPostData(request, response, getClientEnumLevel1(request, params));

        // Delivered synchronously, so listeners run before createNewSession returns.
        eventBus.post(event);
    }

    private void saveCacheData(SessionParams params, String clientType) {

        try {
            // Each entry is a JSON object with sessionId and clientType; removeOldUser later reads
            // these entries back under the same cache key.
            Map<String, String> map = new HashMap<>(8);
            map.put("sessionId", params.getSessionId());
            map.put("clientType", clientType);
            CacheLoginUtils.addList(params.getCacheKey(), new String[] {JSONUtils.toString(map)}, params.getTimeOut() * 2, 100);
        }
        catch (Exception e) {
            // Failure to record the session only logs, so the login still succeeds but later
            // logins cannot evict it.
            logger.error(e);
        }
    }

    /**
     * 初始化登录session
     *
     */
    private static SessionInfo initLoginSession(Account currentCenter, SessionParams params) {

        // Keys absent from the user map leave the matching SessionInfo fields null.
        SessionInfo si = new SessionInfo();
        Map<String, String> mpUser = params.getMpUser();
        si.setTenantId(currentCenter.getTenantId());
        si.setOrgId(mpUser.get(FORGID));
        si.setUserId(mpUser.get("fid"));
        si.setUserName(mpUser.get(FTRUENAME));
        si.setUserOpenId(mpUser.get(FOPENID));
        si.setUserType(mpUser.get(USER_TYPE));
        si.setLoginIP(params.getIP());
        si.setLanguage(params.getLang().toString());
        si.setUid(mpUser.get("fuid"));

        // 设置用户登录时的账套
        si.setAccountId(currentCenter.getAccountId());

        // 设置用户登录时间
        SimpleDateFormat df = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
        // A new formatter per call because SimpleDateFormat is not thread-safe; it uses the
        // server's default time zone.
        si.setLoginTime(df.format(new Date()));
        return si;
    }

    /**
     * 当登录类型为api或者其他api接口调用时增加应用应用id和应用编码的session
     */

    private static void setApiClientContext(SessionInfo si) {

        // SessionInfo stores the client description string, so the enum descriptions are compared.
        if (LoginClientEnum.API.getDesc().equals(si.getClient()) || LoginClientEnum.WEBSERVICE.getDesc().equals(si.getClient())) {
            ApiContext context = ApiContext.get();
            // Without an ApiContext on the current thread the API app id and number stay unset.
            if (context != null) {
                si.setApi3rdAppId(StringUtils.getStringValue(context.getAppId()));
                si.setApi3rdAppNum(context.getAppNum());
            }
        }
    }

    /**
     * 开启切换商务合作伙伴时，为会话设置商务合作伙伴id
     *
     * @param si 会话信息
     * @param bizPartnerId 指定的商务合作伙伴id
     */
    private static void getSessionInfo(SessionInfo si, String bizPartnerId) {

        try {
            SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
            Object enableSwitchBizpartner = systemParamService.loadPublicParameterFromCache("enable_switch_bizpartner");
            // Only a value whose text parses as true enables partner selection; null or any other
            // text skips it.
            if (enableSwitchBizpartner != null && Boolean.parseBoolean(enableSwitchBizpartner.toString())) {
                List<Long> bizPartnerIdList = UserServiceHelper.getBizPartnerByUserId(Long.parseLong(si.getUserId()));
                // Example: list [5, 7] gives 5 for a null or "0" id, 7 for "7", and 5 for "9"; an
                // empty list or a first element of 0 sets nothing.
                if (bizPartnerIdList != null && bizPartnerIdList.size() > 0 && bizPartnerIdList.get(0) != 0L) {
                    if (!kd.bos.util.StringUtils.isNotEmpty(bizPartnerId) || bizPartnerId.equals("0")) {
                        // 如果bizPartnerId为空时设置成查询返回的第一个
                        si.setBizPartnerId(bizPartnerIdList.get(0).toString());
                    }
                    else {
                        if (bizPartnerIdList.contains(Long.parseLong(bizPartnerId))) {
                            // bizPartnerIdList中包含bizPartnerId中时设置成bizPartnerId
                            si.setBizPartnerId(bizPartnerId);
                        }
                        else {
                            // 不在bizPartnerIdList中取第一个
                            si.setBizPartnerId(bizPartnerIdList.get(0).toString());
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // A non-numeric user or partner id throws NumberFormatException, which lands here and
            // leaves the partner unset.
            logger.error("调用获取商务合作伙伴异常", e);
        }
    }

    /**
     * 创建用户会话
     */
    private String getSessionId(HttpServletRequest request, HttpServletResponse response, SessionParams params, SessionInfo si) {

        // The session must exist first so its id can be logged, cached and passed to handlers.
        String sessionString = createNewSessionId(request, response, params, si);
        // saveCacheData and releaseByReLogin read this id from params.
        params.setSessionId(sessionString);
        Account currentCenter = LoginAccountFactory.createInstanceBySession(si, Optional.empty()).getAccount();

        LoginLogUtils.addLog(currentCenter, LoginLogUtils.initLoginLogInfo(si, params, "login"), sessionString, si);

        String clientType = doAppTypeEnum(params);

        // The key has no client suffix, so one list per tenant, account and user holds every
        // client's sessions; removeOldUser filters them by client label.
        String cacheKey = getCacheKeyByClient(si.getUserId(), si.getTenantId(), si.getAccountId());
        params.setCacheKey(cacheKey);
        // Eviction runs before saving, so the new session is not yet in the list and cannot evict
        // itself.
        removeOldUser(si, params, currentCenter);

        saveCacheData(params, clientType);

        // A failing handler removes this new session and rethrows, so the caller gets no id.
        handleAfterLogin(request, si, sessionString, params.isTemporaryLogin());
        return sessionString;
    }

    /**
     * Example: client WEB with app type "dd" gives "WEB-DD"; a null app type gives just "WEB".
     */
    private static String doAppTypeEnum(SessionParams params) {
        String appType = params.getAppType();
        String clientType = params.getClientEnum().toString();
        if (null != appType) {
            return clientType + "-" + appType.toUpperCase();
        }
        return clientType;
    }

    private static void removeOldUser(SessionInfo si, SessionParams params, Account currentCenter) {

        try {
            // When multi-terminal login applies, both eviction and the mutex release are skipped.
            boolean isNoNeed = getIsNoNeed(si, params);
            if (isNoNeed) {
                return;
            }
            String[] list = CacheLoginUtils.getList(params.getCacheKey());
            // Walking backwards keeps indexes of unvisited entries valid after removeListObject
            // deletes index i.
            for (int i = list.length - 1; i >= 0; i--) {
                String userInfo = list[i];
                Map<String, String> cast = JSONUtils.cast(userInfo, Map.class);
                String sessionId = cast.get("sessionId");
                // Only sessions stored under the same client label are evicted; other client types
                // stay logged in.
                if (sessionId != null && doAppTypeEnum(params).equals(cast.get("clientType"))) {
                    if (!isNoNeed) {
                        // The eviction is logged against the old session id before it is logged
                        // out and its session removed.
                        LoginLogUtils.addLog(currentCenter, LoginLogUtils.initLoginLogInfo(si, params, "remove"), sessionId, si);
                        OnlineUserUtil.logout(sessionId);
                        SessionManager.removeSession(sessionId);
                        String notifyMessage;
                        // The multi_login_ip parameter decides whether the notice also names the
                        // new login's IP address.
                        boolean multiLoginIp = getMultiLoginIp(currentCenter);
                        if (multiLoginIp) {
                            notifyMessage = String.format(ResManager.loadKDString("您的账户已于%1s在设备%2s登录，您被迫下线。若非本人操作，您的登录密码可能泄露，请及时修改。",
                                "SessionUtils_4", BOS_LOGIN), DateUtils.getDateTime(), si.getLoginIP());
                        }
                        else {
                            notifyMessage = String.format(ResManager.loadKDString("您的账户已于%s在其他机器登录，您被迫下线。若非本人操作，您的登录密码可能泄露，请及时修改。",
                                "SessionUtils_7", BOS_LOGIN), DateUtils.getDateTime());
                        }
                        // The notice is cached under a key derived from the old session id, for as
                        // long as that session's timeout.
                        setLoginExitMessageBySessionId(sessionId, notifyMessage, SessionIdUtils.getTimeout(sessionId));
                        CacheLoginUtils.removeListObject(params.getCacheKey(), i);
                    }
                }
            }
            // Reached only when eviction applied, including when no matching old session was
            // found.
            releaseByReLogin(si, params);
        }
        catch (Exception e) {
            // Any failure here is logged and the login continues, possibly leaving old sessions
            // alive.
            logger.error(e);
        }
    }

    private static void releaseByReLogin(SessionInfo si, SessionParams params) {

        try {
            // Sets up a request context bound to the new session so the mutex service call runs as
            // this session.
            RequestContextCreator.createForOnlySesssion(params.getSessionId(), si, params.getClientEnum().toString());
            DispatchServiceHelper.invokeBOSService("DataMutexService", "releaseByReLogin");
        }
        catch (Exception e) {
            logger.error("网络互斥锁释放失败", e);
        }
        catch (Error er) {
            logger.error("网络互斥锁释放失败", er);
        }
    }

    /**
     * 创建增加了客户端信息的新会话id
     */
    private static String createNewSessionId(HttpServletRequest request, HttpServletResponse response, SessionParams params, SessionInfo si) {

        String sessionString = null;
        int timeOut = params.getTimeOut();
        // Without a response, the session is created with the params timeout; otherwise
        // SessionManager works with the request and response and the copy-to-client flag.
        if (response == null) {
            sessionString = SessionManager.newSession(si, timeOut);
        }
        else {
            sessionString = SessionManager.newSession(request, response, si, params.isCopyToClient());
        }
        return sessionString;
    }

    private static void handleAfterLogin(HttpServletRequest request, SessionInfo si, String sessionString, boolean temporaryLogin) {

        // Set before the handlers run so they can see the global session id.
        si.setGloableSessionId(sessionString);
        String currentTenant = RevProxyUtil.getTenantCode(request);
        String loginAfterClasses = SystemPropertyUtils.getProptyByTenant("login.after.handle.classes", currentTenant);
        if (kd.bos.util.StringUtils.isNotEmpty(loginAfterClasses)) {
            // The property is a comma-separated list of bean names; each is trimmed and must be a
            // LoginAfterBase.
            for (String loginClass : loginAfterClasses.split(",")) {
                try {
                    LoginAfterBase loginHandler = (LoginAfterBase) BeanUtils.getBean(loginClass.trim());
                    loginHandler.handling(request, si);
                }
                catch (Exception e) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    try {
                        // Undo the new session so a failed handler leaves no usable session; later
                        // handlers do not run.
                        SessionManager.removeSession(sessionString);
                    }
                    catch (Exception ex) {
                        logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
                    }
                    throw e;
                }
            }
        }

        // Temporary logins skip the WeChat Work after-login handling.
        if (!temporaryLogin) {
            // 企业微信登录后处理
            LoginAfterBase wxqyhLoginAfter = new WxqyhLoginAfter();
            wxqyhLoginAfter.handling(request, si);
        }
    }

    public static void setLoginExitMessageBySessionId(String sessionId, String notifyMessage, int timeOut) {

        // The cache key is derived from the session id through LoginUtils.getExistsCachkey.
        CacheLoginData.setAttribute("", LoginUtils.getExistsCachkey(sessionId), notifyMessage, timeOut);
    }

    private static boolean getMultiLoginIp(Account currentCenter) {

        Map<String, Object> commonParameters = ConfigureationService.getCommonParameters(currentCenter);
        Object multiLoginIp = commonParameters.get("multi_login_ip");
        if (null == multiLoginIp) {
            return false;
        }
        // Only a real Boolean counts; a string such as "true" yields false.
        if (multiLoginIp instanceof Boolean) {
            return (Boolean)multiLoginIp;
        }
        return false;
    }

    /**
     * 判断用户id是否允许多终端登录
     *
     * @param userId 需要检查的用户id
     * @return true 允许多终端登录; false 不允许多终端登录
     */
    public static boolean isMultiClientUserId(String tenantId, String userId) {

        // 按租户配置的允许多终端登录的用户id
        String specailUserId = SystemPropertyUtils.getProptyByTenant("allow_multiclient_user_id", tenantId);

        // The whole property value is compared, so it matches exactly one user id, e.g. "100"
        // matches only user "100".
        if (kd.bos.util.StringUtils.isNotEmpty(specailUserId) && specailUserId.equals(userId)) {
            return true;
        }
        return false;
    }

    public static String getCacheKeyByClient(String userId, String tenantId, String accountId, String clientType) {

        String cacheKey = null;
        if (clientType != null && userId != null) {
            // The tenant and account ids are joined with no separator, e.g. "t1"+"a2"+"_u3_WEB"
            // gives "t1a2_u3_WEB"; a null user id or client type gives null.
            cacheKey = tenantId + accountId + "_" + userId + "_" + clientType;
        }
        return cacheKey;
    }

    /**
     * Same key without the client suffix; getSessionId uses this form for the per-user session
     * list.
     */
    public static String getCacheKeyByClient(String userId, String tenantId, String accountId) {

        String cacheKey = null;
        if (userId != null) {
            cacheKey = tenantId + accountId + "_" + userId;
        }
        return cacheKey;
    }

    /**
     * 判断是否无需将同一用户在相同终端类型上的旧会话强制下线，即是否允许多终端登录
     *
     * @return true 允许多终端登录; false 不允许多终端登录
     */
    public static boolean getIsNoNeed(SessionInfo si, SessionParams params) {

        boolean isNoNeed = false;
        try {
            // The tenant-specific property, e.g. "t1_login.session.terminalLimit" for tenant t1,
            // wins over the global one; a null tenant id makes StringBuilder throw, which ends in
            // false.
            String needString = System.getProperty(new StringBuilder(si.getTenantId()).append("_").append("login.session.terminalLimit").toString());
            if (kd.bos.util.StringUtils.isEmpty(needString)) {
                needString = System.getProperty("login.session.terminalLimit");
            }
            isNoNeed = StringUtils.getBooleanValue(needString);

            // API and WEBSERVICE clients, app type "YZJAPI" (case-sensitive) or "YZJ" (any case)
            // never evict other sessions.
            if (LoginClientEnum.API == params.getClientEnum() || LoginClientEnum.WEBSERVICE == params.getClientEnum()
                || ("YZJAPI").equals(params.getAppType()) || "YZJ".equalsIgnoreCase(params.getAppType())) {
                isNoNeed = true;
            }
            if (params.isNeedMutilClient()) {
                isNoNeed = true;
            }
            if (!isNoNeed) {
                // 免登用户，不能强制其他人下线
                if ("-1".equals(si.getUserId()) || "0".equals(si.getUserId())) {
                    isNoNeed = true;
                }

                // This check uses SessionUtils, not this class's isMultiClientUserId.
                if (SessionUtils.isMultiClientUserId(si.getTenantId(), si.getUserId())) {
                    isNoNeed = true;
                }
            }

        }
        catch (Exception e) {
            // On failure, the value set before the exception is returned.
            logger.error(e);
        }

        return isNoNeed;
    }

    /**
     * <p>
     * 初始化应用类型
     * </p>
     *
     * @param params 登录入参
     * @param request
     * @Return java.lang.String 应用类型
     **/
    private static String initAppType(SessionParams params, HttpServletRequest request) {

        String appType = params.getAppType();
        if (null != appType) {
            // An app type given by the caller is only upper-cased, and params keeps its original
            // case.
            return (appType).toUpperCase();
        }
        // Example: a User-Agent containing "DingTalk" stores "dd" in params and returns "DD";
        // request must be non-null when no app type was given.
        if (request.getHeader("User-Agent") != null && request.getHeader("User-Agent").toUpperCase(Locale.ENGLISH).contains("DINGTALK")) {
            String type = "dd";
            params.setAppType(type);
            return (type).toUpperCase();
        }
        if (AgentUtil.isMobile(request)) {
            // For other mobile agents params is left unchanged, so the session gets the
            // upper-cased MOBILE description while doAppTypeEnum sees no app type.
            return (LoginClientEnum.MOBILE.getDesc()).toUpperCase();
        }

        return null;
    }

}
