/*
 * Resolves the user behind a third-party app request and turns that user into a platform session.
 * Candidate authentication plugin class names come from the bos_thirdapp_plugin table, from a
 * tenant-specific or global system property, and from SkyAuthtication. They are instantiated by
 * reflection, and each is asked whether it applies to the request. The first applicable plugin
 * whose result passes validation supplies a user type and flag, which are looked up as a user map
 * and handed to the session service with language, IP, client type and timeout. Other entry points
 * accept an already-known user id or user map, and toSendLogin and checkExtPlugin handle the login
 * page redirect and the post-login extension hook.
 */
package kd.bos.login.service.apps.impl;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.filter.LoginManage;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.service.ThirdAppService;
import kd.bos.login.service.apps.ThirdAppsService;
import kd.bos.login.service.apps.ThirdAppsServiceExt;
import kd.bos.login.service.session.SessionService;
import kd.bos.login.service.session.SessionServiceFactory;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.dingding.DDAuthticationPublic;
import kd.bos.login.thirdauth.app.feishu.FeiShuAuthtication;
import kd.bos.login.thirdauth.app.sky.SkyAuthtication;
import kd.bos.login.thirdauth.app.tencent.WxqyhAuthtication;
import kd.bos.login.thirdauth.app.tencent.WxqyhLoginAfter;
import kd.bos.login.thirdauth.app.welink.WeLinkAuthtication;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionManager;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

/**
 * 第三方集成_实现
 */
public class ThirdAppsServiceImpl implements ThirdAppsService {
    private static Log log = LogFactory.getLog(ThirdAppsServiceImpl.class);
    private static final String ACCOUNT_ID = "accountId";
    private static final String SUCCESS = "success";
    private static final String BOS_LOGIN = "bos-login";
    private static final String HCODE_TICKET = "ticket";
    /**
     * Shared by all calls on this instance; getHandleSessionId is its only user, creating the
     * session and writing it to the response.
     */
    private final SessionService sessionService = SessionServiceFactory.createSessionService();
    /**
     * Extension hook used in two places: toSendLogin asks whether a custom login page plugin
     * exists, and checkExtPlugin runs its post-login handler.
     */
    private final ThirdAppsServiceExt thirdAppsServiceExt = new ThirdAppsServiceExtImpl();

    /**
     * 第三方应用登录
     * @param request 请求体
     * @param response 响应体
     * @return 返回session
     */
    @Override
    public String thirdAppLogin(HttpServletRequest request, HttpServletResponse response){
        // Stays null when no plugin authenticated the request, so callers receive null rather than
        // an exception in that case.
        String globalSessionId = null;
        // Any failure, including the KDExceptions raised by checkResult and getUserInfoByResult or
        // a non-numeric user flag, is rethrown as a KDException carrying only the original
        // message.
        try {
            Map<String, String> userInfo = getUserInfo(request);
            if(userInfo != null){
                globalSessionId = getHandleSessionId(request, response, userInfo);
            }
        } catch (Exception e) {
            // 验证的错误信息
            throw new KDException(Constants.KD_WEB_EXCEPTION, e.getMessage());
        }
        return globalSessionId;
    }
    //获取登陆用户信息
    private Map<String, String> getUserInfo(HttpServletRequest request){
        //0.找出需要执行的登录插件
        List<ThirdAppAuthtication> authtications = getAllAuthtication(request);
        //1.遍历插件，判断是否有插件通过校验
        for (ThirdAppAuthtication appAuthtication : authtications) {
            //1.1 处理从客户端侧带过来的数据
            AppAuthResult result = handleAppAuthtication(request, appAuthtication);
            // A failed result moves the loop on to the next plugin; a null result, or a successful
            // one without a user type or flag, throws instead and ends the whole search.
            boolean check = checkResult(result);
            if (check) {
                //1.2 检查成功后，则根据用户类型、用户编码查询出对应用户信息。
                return getUserInfoByResult(request, result);
            }

        }
        // Reached when the plugin list is empty or every plugin reported failure.
        return null;

    }

    /**
     * 执行应用登录，获取凭证
     *
     * @param httpServletRequest
     * @return userId
     */
    @Override
    public String getThirdAppUserId(HttpServletRequest httpServletRequest){
        Map<String, String> userInfo = getUserInfo(httpServletRequest);
        if(userInfo != null){
            // Only the fid entry of the resolved user map is returned; null when no plugin
            // authenticated.
            return userInfo.get("fid");
        }
        return null;
    }

    /**
     * 是否需要执行应用免登
     * @param httpServletRequest 根据请求头的header和body等信息做判断
     * @return 是应用请求则返回true，否则返回false
     */
    @Override
    public boolean isNeedThirdAppHandle(HttpServletRequest httpServletRequest){
        // getAuthtication can return a plugin that did not report need (the last one
        // instantiated), so need is asked again here rather than assumed; the result is true only
        // when that plugin says the request must be handled.
        ThirdAppAuthtication authtication =  getAuthtication(httpServletRequest);
        Account currentAccount = LoginAccountFactory.createInstanceByHttpRequest(httpServletRequest, Optional.empty()).getAccount();
        return isNeedHandle(httpServletRequest, currentAccount, authtication);
    }

    /**
     * 查找需要执行的登陆插件
     *
     * @param request request
     * @return 需要执行的登录插件
     */
    private List<ThirdAppAuthtication> getAllAuthtication(HttpServletRequest request) {
        List<ThirdAppAuthtication> authtications = new ArrayList<>(4);
        Set<String> allAppAuthtication = getAppConfig(request);

        //3.找出属于当前登陆插件实现
        Account currentAccount = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        // Each configured name gets a fresh instance through its no-argument constructor. A class
        // that cannot be loaded, instantiated or cast is logged and skipped, so one bad entry does
        // not stop the others. The list follows the Set's iteration order.
        for(String appAuth : allAppAuthtication){
            try {
                ThirdAppAuthtication authtication = (ThirdAppAuthtication) Class.forName(appAuth).newInstance();
                if(isNeedHandle(request, currentAccount, authtication)){
                    authtications.add(authtication);
                }
            } catch (Exception e) {
                log.error(ResManager.loadKDString("系统错误，第三方校验器配置不正确，请联系系统管理员。\n", "LoginFilter_6", "bos-login", new Object[0]) + e);
            }
        }
        return authtications;
    }

    /**
     * 前往登陆页面
     */
    @Override
    public void toSendLogin(HttpServletRequest request, HttpServletResponse response) {
        try {
            String returnUrl = URLUtils.buildRedirectUrl(request);
            boolean hasParams = StringUtils.isNotEmpty(request.getQueryString());
            // The separator depends on whether the incoming request had a query string: with one,
            // &hideDataCenter=1 is appended, otherwise ?hideDataCenter=1.
            String url = addUrlParams(returnUrl, hasParams, "hideDataCenter=1");
            // The whole URL is encoded so its own ? and & survive as one redirect value;
            // checkExtPlugin later looks for hideDataCenter and apptype inside that redirect
            // parameter.
            String redirectUrl = URLEncoder.encode(url, "UTF-8");
            //拼接微前端地址
            String urlContextPath = RevProxyUtil.getURLContextPath(request);
            // Gives <context path>login-mobile.html?redirect=<encoded URL>, used both for the
            // direct redirect and for the default page.
            redirectUrl = urlContextPath + "login-mobile.html?redirect=" +  redirectUrl;
            // 登录后只绑定这个浏览器带来的code（WxqyhLoginAfter）
            SessionManager.writeCookieData(request, response, WxqyhLoginAfter.CODE_COOKIE, request.getParameter("code"));
            //扩展二开插件的登录页面
            boolean hasPlugin = thirdAppsServiceExt.hasLoginThirdAppPlugin();
            // With a login page plugin the browser is sent straight to this page; otherwise the
            // built-in third-party login page is rendered with the same redirect target.
            if (hasPlugin) {
                //请求微前端地址
                response.sendRedirect(redirectUrl);
                return;
            }
            //默认展示第三方登录页面
            new LoginManage().showThirdAppLoginPage(request, response, redirectUrl);
        } catch (Exception e) {
            // Errors are only logged, so the caller receives no exception.
            log.error(e);
        }
    }

    /**
     * 应用免登调用扩展插件
     * @param servletRequest 请求体
     * @param userId 用户Id
     * @return 扩展插件的返回结果
     */
    @Override
    public Map<String, Object> checkExtPlugin(HttpServletRequest servletRequest, Long userId) {
        //免登扩展插件
        String redirect = servletRequest.getParameter("redirect");
        // Without a redirect parameter no extension runs.
        if (redirect == null) {
            return null;
        }
        // Plain substring tests on the raw redirect value, so both names only have to appear
        // somewhere in it.
        boolean isThirdApp = redirect.contains("apptype") && redirect.contains("hideDataCenter");
        if (userId != null && isThirdApp) {
            // Example: a redirect ending in ?apptype=3&entryRole=1&hideDataCenter=1 passes apptype
            // 3 and entryRole 1 to the extension; a missing key passes null.
            Map<String, String> params = getRequestParams(redirect);
            //执行应用登录扩展插件
            return thirdAppsServiceExt.afterLoginApps(userId, params.get("apptype"), params.get("entryRole"));
        }
        // Also reached when userId is null.
        return null;
    }

    /**
     * 创建应用登陆session
     *
     * @param request request
     * @param response response
     * @param userId 用户id
     * @return 返回应用登陆session
     */
    private String createAppsSessionId(HttpServletRequest request, HttpServletResponse response, String userId) {
        Lang lang = LoginLangUtils.getLoginLanguage(request);
        // The user is looked up in the account taken from the request context, not from the HTTP
        // request as the other lookups do.
        Map<String, String> userInfo = getUserInfoById(userId, lang);

        //第三方登陆相关信息
        userInfo.put("appType", request.getParameter("apptype"));
        //第三方应用的话取参数lightAppId
        userInfo.put("lightAppId", request.getParameter("lightAppId"));
        // Unlike the plugin path, these three values come straight from request parameters, with
        // entryRole converted to a user type and stored as a String.
        userInfo.put("thirdAppTypeID",
                String.valueOf(ThirdAppService.getThirdAppUserType(request.getParameter("entryRole"))));

        return getHandleSessionId(request, response, userInfo);
    }

    @Override
    public String getThirdSessionId(HttpServletRequest request, HttpServletResponse response, String thirdAppUserId) {
        // A non-blank id skips plugin authentication entirely; otherwise the full plugin flow runs
        // and may return null.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(thirdAppUserId)) {
            return createAppsSessionId(request, response, thirdAppUserId);
        }
        return thirdAppLogin(request, response);
    }

    @Override
    public Map<String, String> getThirdAppUserInfo(HttpServletRequest httpServletRequest) {
        // Runs the plugin search without creating a session; the map can later be passed to the
        // Map overload of getThirdSessionId.
        return getUserInfo(httpServletRequest);
    }

    @Override
    public String getThirdSessionId(HttpServletRequest request, HttpServletResponse response,
        Map<String, String> thirdAppUser) {
        // A map with a non-blank fid is taken as already resolved and used as is, including its
        // appType, lightAppId and thirdAppTypeID entries; anything else falls back to plugin
        // login.
        if (thirdAppUser != null && org.apache.commons.lang3.StringUtils.isNotBlank(thirdAppUser.get("fid"))) {
            return getHandleSessionId(request, response, thirdAppUser);
        }
        return thirdAppLogin(request, response);
    }

    /**
     * 根据用户id查询用户信息
     *
     * @param userId id
     * @param lang 多语言
     * @return id的用户信息
     */
    private Map<String, String> getUserInfoById(String userId, Lang lang) {
        Account account = LoginAccountFactory.createInstanceByRequestContext(Optional.empty()).getAccount();
        // lang.name() passes the enum constant name as the language code.
        return LoginUserService.getErpUserInfoByUserId(account, userId, lang.name());
    }

    /**
     * 获取请求参数
     *
     * @param redirect 参数
     * @return 按照键值对返回请求参数
     */
    private Map<String, String> getRequestParams(String redirect) {
        HashMap<String, String> hashMap = new HashMap<>(8);
        if (redirect.indexOf("?") != -1) {
            // Only the text between the first and second ? is parsed. Pairs are split on =, and
            // only the first two pieces are kept, so a value containing = is cut there. Values are
            // not URL-decoded.
            String[] pairs = redirect.split("[?]")[1].split("&");
            for (String pair : pairs) {
                String[] keyValue = pair.split("=");
                // Pairs without a value, such as x or x=, are skipped; a repeated key keeps its
                // last value.
                if (keyValue.length > 1) {
                    hashMap.put(keyValue[0], keyValue[1]);
                }
            }
        }
        return hashMap;
    }

    /**
     * 拼接url参数
     *
     * @param url 已有的url
     * @param hasParams 是否包含有参数
     * @param params 参数
     * @return 拼接后的url
     */
    private String addUrlParams(String url, boolean hasParams, String params) {
        if (hasParams) {
            return url + "&" + params;
        }
        return url + "?" + params;
    }

    /**
     * 查找需要执行的登陆插件，按照配置顺序指定登陆插件，找到后跳出循环
     *
     * @return appAuthtication
     */
    private ThirdAppAuthtication getAuthtication(HttpServletRequest request) {
        // Unlike getAllAuthtication, this stops at the first plugin that reports need; if none
        // does, the last successfully instantiated plugin (or null) is still returned, which is
        // why isNeedThirdAppHandle checks again.
        ThirdAppAuthtication authtication = null;
        Set<String> allAppAuthtication = getAppConfig(request);
        //3.找出属于当前登陆插件实现
        Account currentAccount = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        for(String appAuth : allAppAuthtication){
            try {
                authtication = (ThirdAppAuthtication) Class.forName(appAuth).newInstance();
                if(isNeedHandle(request, currentAccount, authtication)){
                    break;
                }
            } catch (Exception e) {
                log.error(ResManager.loadKDString("系统错误，第三方校验器配置不正确，请联系系统管理员。\n", "LoginFilter_6", "bos-login", new Object[0]) + e);
            }
        }
        return authtication;
    }

    /**
     * 根据用户名和操作码获取唯一session
     *
     * @param request 请求
     * @param response 响应
     * @param userInfo 用户信息
     * @return 返回session存储的唯一标识
     */
    private String getHandleSessionId(HttpServletRequest request, HttpServletResponse response, Map<String, String> userInfo){
        Lang lang = LoginLangUtils.getLoginLanguage(request);
        String ticket = request.getParameter("ticket");
        Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        String appId = getAPPId(request);
        Map<String,String> appLoginInfo = new HashMap<>(16);
        appLoginInfo.put("yzjAppId", appId);
        appLoginInfo.put("yzjAppTicket", ticket);
        // Client type defaults to WEB and becomes MOBILE when the user agent is recognised as
        // mobile.
        LoginClientEnum loginClient = LoginClientEnum.WEB;
        if (AgentUtil.isMobile(request)) {
            loginClient = LoginClientEnum.MOBILE;
        }
        SessionParams sessionParams = new SessionParams();
        sessionParams.setMpUser(userInfo);
        sessionParams.setLang(lang);
        sessionParams.setIP(NetAddressUtils.getRemoteHost(request));
        sessionParams.setCopyToClient(true);
        sessionParams.setClientEnum(loginClient);
        // appType, lightAppId and thirdAppTypeID are read from userInfo, so callers must have put
        // them there first, as getUserInfoByResult and createAppsSessionId do.
        sessionParams.setAppType(userInfo.get("appType"));
        // Session timeout follows the tenant of the account resolved from the request.
        sessionParams.setTimeOut(SessionDAO.getSessionTimeout(currentCenter.getTenantId()));
        //第三方应用的话取参数lightAppId
        sessionParams.setLightAppId(userInfo.get("lightAppId"));
        //第三方应用的话取参数thirdAppTypeID，重点处理与前端的契约关系
        sessionParams.setThirdAppTypeID(userInfo.get("thirdAppTypeID"));
        //创建会话
        String globalSessionId = this.sessionService.createNewSession(request, response, currentCenter, sessionParams);
        log.info("clienttype  :" + loginClient + ",username:" + userInfo.get("userName") + ",url:"+request.getRemoteAddr() + "apptype：+"+ userInfo.get("appType"));
        //在缓存中存储Eid和Key文件内容
        Map<String, String> cacheKey = CacheLoginData.getCache(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()));
        //只在缓存中没有租户数据时才做缓存
        if(cacheKey == null || cacheKey.size() == 0){
            Map<String, String> mpYzjEidKeyData = new HashMap<>();
            mpYzjEidKeyData.put("Eid", currentCenter.getEid());
            mpYzjEidKeyData.put("KeyData", currentCenter.getKeyFile());
            CacheLoginData.setAttributes(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()), mpYzjEidKeyData);
            log.info("@Yunzhijia_Login...完成缓存租户的Eid和Key文件。");
        }
        return globalSessionId;
    }

    /**
     * 依次从client_id、appid、appId参数中取应用id
     */
    public String getAPPId(HttpServletRequest request) {
        // Example: client_id=a&appid=b returns a; with client_id empty, appid is used, then appId;
        // the result is null when none is set.
        String appId = request.getParameter("client_id");
        if (StringUtils.isEmpty(appId)) {
            appId = request.getParameter("appid");
            if (StringUtils.isEmpty(appId)) {
                appId = request.getParameter("appId");
            }
        }
        return appId;
    }

    /**
     * 通过第三方信息获取用户
     *
     * @param request 请求
     * @param result 已验证的第三方用户信息
     * @return 返回用户信息
     */
    private Map<String, String> getUserInfoByResult(HttpServletRequest request, AppAuthResult result) {
        Map<String, String> userInfo = null;
        Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        Lang lang = LoginLangUtils.getLoginLanguage(request);
        // The user type is non-null here because checkResult throws earlier for a succeeded result
        // that lacks it.
        switch (result.getUserType()) {
            case OPEN_ID:
                userInfo = LoginUserService.getErpUserInfo(currentCenter, result.getUserFlag(), lang.name());
                break;
            case YZJUID:
            case UID:
                // YZJUID and UID flags must be numeric; otherwise Long.parseLong throws
                // NumberFormatException, which thirdAppLogin rethrows as a KDException.
                userInfo = LoginUserService.getErpUserInfo(currentCenter, Long.parseLong(result.getUserFlag()), lang.name());
                break;
            case MOBILE_PHONE:
                userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, result.getUserFlag(), lang.name());
                break;
            case USER_NAME:
                userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, result.getUserFlag(), lang.name());
                break;
            case EMAIL:
                userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, result.getUserFlag(), lang.name());
                break;
            case USER_ID:
                userInfo = LoginUserService.getErpUserInfoByUserId(currentCenter, result.getUserFlag(), lang.name());
                break;
            case WORKER_NUMBER:
                userInfo = LoginUserService.getErpUserInfoByNumber(currentCenter, result.getUserFlag(), lang.name());
                break;
            default:
                userInfo = null;
                break;
        }
        // A lookup counts as failed when nothing came back, the map is empty, or its success entry
        // equals Constants.NO ignoring case; unknown user types also end here through the default
        // branch.
        if(userInfo == null || userInfo.size() == 0 || Constants.NO.equalsIgnoreCase(userInfo.get(SUCCESS))){
            throw new KDException(Constants.KD_WEB_EXCEPTION, ResManager.loadKDString("该账号不可用，可能的原因有：1.该账号在系统中不存在；2.该账号未启用。", "ThirdAppsService_0", "bos-login", new Object[0]));
        }
        //应用的参数
        userInfo.put("appType", result.getAppType());
        //第三方应用的话取参数lightAppId
        userInfo.put("lightAppId", result.getLightAppId());
        userInfo.put("thirdAppTypeID", result.getThirdAppTypeID());
        return userInfo;
    }

    /**
     * 验证校验结果
     *
     * @param result 校验结果
     * @return true表示校验成功
     * false表示校验失败
     */
    //验证第三方合法性
    private boolean checkResult(AppAuthResult result) {
        // A null result stops the search with an exception instead of trying the next plugin.
        if(result == null){
            throw new KDException(Constants.KD_WEB_EXCEPTION, ResManager.loadKDString("%s第三方处理器返回结果为空，请联系管理员。", "LoginFilter_8", "bos-login", new Object[0]));
        }
        boolean isSuccess = result.isSucceed();
        String errorMessage = result.getErrorMessage();
        // Failure is not an error here: the message is only logged, and returning false lets
        // getUserInfo try the next plugin.
        if(!isSuccess){
            log.info(errorMessage);
        } else {
            // A succeeded result must carry both a user type and a non-empty flag, because
            // getUserInfoByResult switches on the type and looks the user up by the flag.
            if(result.getUserType() == null || StringUtils.isEmpty(result.getUserFlag())){
                throw new KDException(Constants.KD_WEB_EXCEPTION,
                        String.format(ResManager.loadKDString("系统错误，校验器没有正确返回用户类型", "LoginFilter_9", "bos-login", new Object[0])));
            }
        }
        return isSuccess;
    }

    /**
     * 验证第三方传入数据的合法性
     *
     * @param request       请求
     * @param authtication 第三方验证器
     */
    private AppAuthResult handleAppAuthtication(HttpServletRequest request, ThirdAppAuthtication authtication) {
        // The account is resolved again for each plugin call rather than taken from the caller.
        Account account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        // Without a plugin the result is null, which checkResult turns into an exception.
        if(authtication != null){
            return  authtication.appAuthtication(request, account);
        }
        return null;
    }

    /**
     * 判断是否需要执行第三方登陆
     *
     * @param request 请求
     * @param authtication 第三方登陆插件
     * @return 是否需要
     */
    private boolean isNeedHandle(HttpServletRequest request, Account account, ThirdAppAuthtication authtication){
        boolean returnValue = false;
        if(authtication != null){
            boolean isNeed = authtication.isNeedHandle(request, account);
            if(isNeed){
                // Only positive answers are logged, with the plugin's class name.
                log.info(String.format("%s's isNeed=%s", authtication.getClass().toString(), isNeed));
                returnValue = true;
            }

        }
        return returnValue;
    }

    /**
     * 获取当前生效的登陆插件
     *
     * @param request 请求
     * @return 第三方登陆插件的名字
     */
    private Set<String> getAppConfig(HttpServletRequest request){
        // 1.从bos_thirdapp_plugin中取实现类
        Set<String> authticationPlugins = getThirdAppAuthtication();
        // 2.从系统参数中取
        String tenantId = RevProxyUtil.getTenantCode(request);
        // Example: for tenant code t1, t1_authtication.apps is read first, and authtication.apps
        // only when that is empty; the value is a comma-separated class list, split without
        // trimming spaces.
        String allAppAuthtication = System.getProperty(tenantId + "_" + "authtication.apps");
        if(StringUtils.isEmpty(allAppAuthtication)){
            allAppAuthtication = System.getProperty("authtication.apps");
        }
        if(StringUtils.isNotEmpty(allAppAuthtication)){
            String[] allAppAuthticationArr = allAppAuthtication.split(",");
            // Merged into the same Set, so a class named both in the table and in the property
            // appears once.
            Set<String> mcAppAuthtications = Stream.of(allAppAuthticationArr).collect(Collectors.toSet());
            authticationPlugins.addAll(mcAppAuthtications);
        }

        // SkyAuthtication is always added, so the candidate set is never empty.
        authticationPlugins.add(getSkyAuthtication());
        return authticationPlugins;
    }

    //按第三方应用插件配置取登录插件实现类
    private Set<String> getThirdAppAuthtication(){
        Set<String> authtications = new HashSet<>(4);

        try {
            // Only rows with imtype 2, 3, 4 or 6 are read, matching the cases of
            // getThirdAppAuthticationByImType.
            QFilter imtypeFilter = new QFilter("imtype", "in", Arrays.asList(2,3,4,6));
            Map<Object, DynamicObject> pluginDatas = BusinessDataServiceHelper.loadFromCache("bos_thirdapp_plugin", "imtype, pluginconfig, pluginname", new QFilter[]{imtypeFilter});
            for(DynamicObject pluginData : pluginDatas.values()){
                //应用登陆插件全路径
                String authtication = null;
                //取平台内置的插件
                String pluginconfig = pluginData.getString("pluginconfig");
                // pluginconfig 1 selects the built-in class for the row's imtype, 2 takes the
                // class name stored in pluginname, and any other value contributes nothing.
                if("1".equals(pluginconfig)){
                    //用户类型
                    DynamicObject imtype = pluginData.getDynamicObject("imtype");
                    if(imtype != null){
                        // The id of the referenced imtype object picks the built-in class.
                        int id = imtype.getInt("id");
                        authtication = getThirdAppAuthticationByImType(id);
                    }
                } else if ("2".equals(pluginconfig)){
                    //取二开中的插件
                    authtication = pluginData.getString("pluginname");
                }
                if(authtication != null){
                    authtications.add(authtication);
                }
            }
        } catch (Exception e) {
            // A failed load is logged at info level and whatever was collected so far is returned,
            // so property-configured plugins and SkyAuthtication are still added by getAppConfig.
            log.info("get pluginDatas error", e);
        }
        return authtications;
    }

    /**
     * 根据集成类型取平台内置的登录插件
     * @param imtype 集成类型id
     * @return 登录插件类名
     */
    private String getThirdAppAuthticationByImType(int imtype){
        String thirdAppAuthtication = null;
        switch (imtype){
            case 2:
                thirdAppAuthtication = DDAuthticationPublic.class.getName();
                break;
            case 3:
                thirdAppAuthtication = WxqyhAuthtication.class.getName();
                break;
            case 4:
                thirdAppAuthtication = WeLinkAuthtication.class.getName();
                break;
            case 6:
                thirdAppAuthtication = FeiShuAuthtication.class.getName();
                break;
            // Any other id returns null, which the caller skips.
            default:
                break;
        }
        return thirdAppAuthtication;
    }

    private String getSkyAuthtication(){
        return SkyAuthtication.class.getName();
    }

}
