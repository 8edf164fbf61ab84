/*
 * Decides, for each incoming request, which identity the request runs under. It then passes the
 * request down the filter chain, writes a page or error itself, or redirects. doFilter looks for a
 * global session id in a fixed order: share routes, the account handler, URL and header access
 * tokens, the cookie, third-party light-app login, encrypted links, one-time auth codes, guest
 * login and SSO. Most later sources are tried only while the id is still null. With a session it
 * loads attributes from the session store, checks CSRF and IP, builds a SessionInfo and binds it
 * with RequestContextCreator. Guests get a synthetic SessionInfo, and any request left without
 * identity ends at a login page, timeout error or login redirect. Helpers cover /kapi/ token auth,
 * WPS/OnlyOffice callbacks, logout and reusable auth codes.
 */
package kd.bos.login.filter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.api.ApiRequestContext;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.context.api.ApiContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.LoginType;
import kd.bos.login.actions.ApiInterfaceAction;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.handler.LoginAccountHandler;
import kd.bos.login.handler.NewLoginFilter;
import kd.bos.login.http.KDFlyHttpServletRequestWrapper;
import kd.bos.login.http.KDHttpServletRequestWrapper;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.route.RouteService;
import kd.bos.login.route.ShareRouteService;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.service.apps.ThirdAppsService;
import kd.bos.login.service.apps.impl.ThirdAppsServiceImpl;
import kd.bos.login.service.impl.FormRouteServiceImpl;
import kd.bos.login.service.openapi.TokenErrorCode;
import kd.bos.login.spi.OpenApiServiceManager;
import kd.bos.login.sso.ISSOAuth;
import kd.bos.login.sso.SSOAuth;
import kd.bos.login.sso.SSOAuthResult;
import kd.bos.login.sso.SSOErrorCode;
import kd.bos.login.thirdapps.AppsService;
import kd.bos.login.thirdauth.AllSSOHandler;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.HtmlUtils;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.OnlineUserUtil;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.yunzhijia.lightapp.LingappVerifier;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.authorize.http.KDSignHttpServletRequestWrapper;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.GuestUtiils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * One filter instance serves every request, so per-request data lives in local variables and
 * thread-bound contexts (OperationContext, RequestContext, ApiContext); initloginType is the only
 * field assigned after construction, and only in init.
 */
public class LoginFilter implements Filter {
    /** Log */
    private static Log logger = LogFactory.getLog(LoginFilter.class);

    private static final String REDIRECT = "redirect"; // 重新回到原始访问

    private static final String HCODE_TICKET = "ticket";

    private static final String QING_LAPP_ENTRANCE_DO = "/qing/lappEntrance.do";

    private static final String BOS_LOGIN = "bos-login";

    private static final String SUCCESS = "success";

    private static final String ERROR_CODE = "error_code";

    private static final String ERROR_DESC = "error_desc";

    /** 默认的AppId */
    private static final String APP_SYS = "sys";

    /** wsdl白名单配置 */
    private final static String WSDL_WHITE_LIST = "bos.svc.login.wsdl.white";

    /** wsdl匹配规则 */
    private final static String WSDL_WHITE_PATTERN = "bos.svc.login.wsdl.pattern";

    /** 请求重定向参数 */
    private static final String KEY_REQUEST_REDIRECT = "redirect";

    /** ai登录身份认证 */
    private static final String AI_LOGIN_TYPE_FACE = "face";

    /** 判断aiLoginType类型 account账号 */
    private static final String AI_LOGIN_TYPE_ACCOPUNT = "account";

    /** 判断aiLoginType类型 voice语音 */
    private static final String AI_LOGIN_TYPE_VOICE = "voice";

    /** HTTP请求XMLHTTPRequest表头 */
    private static final String XML_HTTP_REQUEST = "XMLHttpRequest";

    /** HTTP请求AJAX表头 */
    private static final String AJAX_HEADER = "ajax";

    /** 全局统一参数accessToken */
    public static final String GLOBAL_COOKIE_ACCESS_TOKEN_KEY = "access_token";

    /**
     * Used as a request parameter name, a session attribute key and a key inside the X-User-Query
     * header, so all three must agree on this spelling.
     */
    private static final String ACCOUNT_ID = "accountId";

    /**
     * Cache type for map-shaped code records read by getGuestSession, holding paramName,
     * paramValue, allowUseTimes and an optional expireTimeStamp.
     */
    private static final String KD_AUTH_CODE_MAP = "kd_auth_code_map";

    /**
     * Serves both as the request parameter that carries a one-time code and as the cache type
     * under which getOldGuestSession finds comma-joined code records.
     */
    private static final String KD_AUTH_CODE = "kd_auth_code";

    /**
     * 登录类型。登录类型决定了登录流程。这里默认为云之家登录，还有类型是独立登录
     */
    private LoginType initloginType = LoginType.YUNZHIJIA;

    /**
     * Decides whether a request needs third-party light-app handling, reads the third-party user
     * and produces a session id for it; also sends the third-party login response at the end of
     * doFilter.
     */
    private final ThirdAppsService thirdAppsService = new ThirdAppsServiceImpl();

    private final LoginCacheService cacheService = new LoginCacheService();

    /**
     * Writes the non-session responses: login pages, timeout errors for ajax, API and webservice
     * callers, light-app and public-account logins.
     */
    private LoginManage loginManage = new LoginManage();

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     * javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest servletRequestOld, ServletResponse servletResponse, FilterChain filterChain)
        throws IOException, ServletException {

        // Everything is inside one try so that a KDException or any other Throwable becomes an
        // error response instead of reaching the container.
        try {
            // 默认的appid，避免后续为空，导致其他环节出错
            OperationContext oc = new OperationContext();
            // A fresh OperationContext with the default app id is bound to the thread before any
            // other step, so code that reads the app id later never sees it unset.
            oc.setAppId(APP_SYS);
            OperationContext.set(oc);

            HttpServletRequest request = (HttpServletRequest)servletRequestOld;

            ServletRequest requestWrapper = null;
            ServletRequest servletRequest = servletRequestOld;

            // Only non-multipart POSTs are wrapped; reading one parameter first makes the
            // container parse the form parameters before the wrapper is built, and a parse failure
            // is only logged so the request continues.
            if ("post".equalsIgnoreCase(request.getMethod()) && !LoginUtils.isMultipart(request)) {
                // 当请求类型是POST时，进行外部参数包装
                try {
                    // 预先解析请求参数，解析异常只记录日志
                    request.getParameter(ACCOUNT_ID);
                } catch (Exception e) {
                    logger.error(e);
                }
                // getRequestWrapper chooses the wrapper class from the kd-transfer-encoding
                // header.
                requestWrapper = getRequestWrapper(request);
            }
            // All three request variables are re-pointed at the wrapper so later checks and every
            // doFilter call below see the wrapped request, not the raw one.
            if (requestWrapper != null) {
                servletRequest = requestWrapper;
                servletRequestOld = servletRequest;
                request = (HttpServletRequest)servletRequestOld;
            }
            HttpServletResponse response = (HttpServletResponse)servletResponse;

            // Setting UTF-8 here comes after the parameter was already read for POSTs, so it
            // affects only parameters that are still unparsed at this point.
            request.setAttribute("LoginType", this.initloginType);
            request.setCharacterEncoding("UTF-8");

            // Any non-empty value of this tenant property hands the whole request to
            // NewLoginFilter, and none of the logic below runs for it.
            String newLoginFilterDo = SystemPropertyUtils.getProptyByTenant("old_login_filter_do",
                RevProxyUtil.getTenantId(request));
            if (StringUtils.isNotEmpty(newLoginFilterDo)) {
                new NewLoginFilter().doFilter(servletRequestOld, servletResponse, filterChain);
                return;
            }
            // 1.1 检查什么链接不能处理
            String path = request.getRequestURI();

            /**
             * app客户端下载
             */
            boolean isDownloadPlugin = LoginUtils.isDownloadPlugin(request, path);

            /**
             * 静态资源不处理
             */
            if (!isDownloadPlugin && (path.endsWith(".js") || path.endsWith(".css")
                || LoginUtils.isRootPathPage(request, "zhuanqu.html") || path.endsWith(".jsx"))) {
                // Scripts, stylesheets, .jsx files and the zhuanqu.html root page go straight down
                // the chain with no session work, unless the path is a client download, which
                // needs a session further down.
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }

            // When the MC filter logic takes the request it has already produced the response, so
            // this filter stops.
            boolean isMC = LoginUtils.isHandledByMCFilter(request, response, filterChain);
            if (isMC) {
                return;
            }

            // 初试请求上下文，提供给外部使用，比如LoginUtils。
            if (!path.endsWith("/kws/")) {
                // Paths ending in /kws/ skip the thread-local API request context; every other
                // path gets it so helpers such as LoginUtils can read the current request and
                // response.
                ApiRequestContext.initThreadLocal(request, response);
            }

            LoginUtils.handleGenernal(request, response);

            // 2.获取相关参数
            String ticket = request.getParameter("ticket");
            // getAPPId prefers client_id, then appid, then appId; the result both affects the
            // login type and is written into the session for mobile logins.
            String appId = getAPPId(request);

            // When a session is found later, a non-empty ierpanchor value causes a redirect built
            // by URLUtils instead of normal processing.
            String sYzjSharePathKey = request.getParameter("ierpanchor");

            // 2.确定登录类型
            LoginType loginType = this.initloginType;

            // MOBILE login type needs a ticket plus one of: a mobile.html path, the light-app
            // entrance path or any app id; for example /mobile.html without a ticket keeps the
            // initial type.
            if (path.toLowerCase(Locale.ENGLISH).contains("/mobile.html") || path.contains(QING_LAPP_ENTRANCE_DO)
                || StringUtils.isNotEmpty(appId)) {
                if (!StringUtils.isEmpty(ticket)) {
                    loginType = LoginType.MOBILE;
                }
            }

            // 先logout
            if (path.contains("/auth/logout.do")) {
                // Logout is handled before any session lookup, so it works even when the current
                // session is invalid.
                doLogout(request, response);
                return;
            }

            // 当前请求是wsdl
            boolean needWsdl = LoginUtils.isNeedWsdl(path, request);

            // Requests whose path matches the exclusion list below (auth, login, token, logout and
            // a few other endpoints, plus /kws/loginService unless it is a wsdl request) skip
            // session resolution and go straight to the chain in the final else branch.
            boolean isWebService = request.getServletPath().contains("/kws");

            // 不检查auth\login.do\wsdl
            if (!path.contains("/auth/") && !path.contains("/api/login.do") && !path.contains("/api/getAppToken.do")
                && !path.contains("/api/logout.do") && !path.contains("/api/upgradeLogin.do")
                && !path.contains("/api/tripsi/") && !path.contains("login-mc.html")
                && (!path.contains("/kws/loginService") || needWsdl) && !path.contains("/api/login/getUserLanguage.do")
                && !path.contains("/privacyPolicy/document.html") && !path.contains("/nocode/getAccessToken.do")) {
                // 3.判断根地址是否为空
                if (LoginUtils.isRootLoginPage(request)) {
                    // The root login pages are written directly from LoginUtils, before any
                    // session is looked up.
                    if (path.contains("login.html")) {
                        LoginUtils.outputString(response, LoginUtils.getLoginPage(request));
                        return;
                    } else if (path.contains("login-mobile.html")) {
                        LoginUtils.outputString(response, LoginUtils.getLoginMobilePage(request));
                        return;
                    }
                }

                // 分享过期
                if (path.endsWith("nocode/shareExpired.html")) {
                    // The share-expired page is served without a session because share routing
                    // redirects here when a share link fails.
                    LoginUtils.outputString(response, HtmlUtils.getShareExpiredPage(request));
                    return;
                }

                // 检查是否是ajax的请求
                boolean bAjax = isAjax(request);
                // 检查是否是API的请求
                boolean bAPI = LoginUtils.isAPI(request);

                // realUrl is the URI minus the context path; with context /ierp,
                // /ierp/kapi/oauth2/token becomes /kapi/oauth2/token and is passed through
                // untouched.
                String contextPath = servletRequestOld.getServletContext().getContextPath();
                String realUrl = request.getRequestURI().substring(contextPath.length());
                if (realUrl.startsWith("/kapi/oauth2/")) {
                    filterChain.doFilter(servletRequestOld, servletResponse);
                    return;
                }

                // /kapi/ 请求先尝试新的token授权方式
                if (tryRedirectNewAccessToken(filterChain, request, response, realUrl)) {
                    return;
                }
                // Starts null; every source below only takes effect while it is still null, except
                // the URL access token, API header token and third-party login, which can replace
                // an existing value.
                String globalSessionId = null;

                /**
                 * 加密分享的路由服务
                 */
                if (request.getRequestURI().contains("/share/")) {
                    // Share routing may yield a session id; a RuntimeException sends the client to
                    // the share-expired page, while a checked exception is swallowed and leaves
                    // the id null.
                    try {
                        RouteService routeService = new ShareRouteService();
                        globalSessionId = routeService.route(request, response);
                    } catch (Exception ex) {
                        if (ex instanceof RuntimeException) {
                            response.sendRedirect(UrlService.getDomainContextUrl() + "/nocode/shareExpired.html");
                            return;
                        }
                    }
                }

                // 5.从cookie获取sessionId
                LoginAccountHandler loginAccountHandler = new LoginAccountHandler();
                // The account handler may return a different request object; a 40401 status means
                // it already answered with a not-found page, otherwise the new request replaces
                // both request variables.
                HttpServletRequest handleRequest = loginAccountHandler.handle(request, response);
                if (handleRequest != request) {
                    if (response.getStatus() == 40401) {
                        // 访问不存在页面
                        return;
                    }
                    request = handleRequest;
                    servletRequest = handleRequest;
                }
                SessionDAO sessionDAO = null;
                // When the tenant allows access tokens, the cookie session is read here, and a URL
                // access token replaces it only when it belongs to a different non-empty user; for
                // example, cookie user 100 with token user 200 switches to the token and marks the
                // request as API.
                if (globalSessionId == null
                    && LoginUtils.isAllowAcessToken(RevProxyUtil.getTenantCode(request))) {
                    // 获取参数中的accessToken
                    String accessTokenId = LoginUtils.getParameterAccessToken(request);
                    // 获取当前用户的userId
                    globalSessionId = LoginUtils.getKDCookieValue(request);
                    String oldUserId = LoginUtils.getUserIdFromSession(globalSessionId, true);
                    if (StringUtils.isNotEmpty(accessTokenId)) {
                        // 获取参数accessToken中userId
                        String newUserid = LoginUtils.getUserIdFromSession(accessTokenId, true);
                        if (StringUtils.isNotEmpty(newUserid) && !newUserid.equals(oldUserId)) {
                            globalSessionId = accessTokenId;
                            bAPI = true;
                        }
                    }
                }
                // For API requests a header token outranks every earlier choice; with a redirect
                // parameter the chosen id is passed to SessionManager.copySession.
                if (bAPI) {
                    // API请求优先使用header中的accessToken
                    String sHeaderAccess_Token = getHeaderAccessToken(request);
                    if (sHeaderAccess_Token != null) {
                        globalSessionId = sHeaderAccess_Token;
                    }
                    if (request.getParameter(KEY_REQUEST_REDIRECT) != null) {
                        SessionManager.copySession(request, response, globalSessionId);
                    }
                }
                // Cookie fallback for requests where no earlier source produced an id.
                if (globalSessionId == null) {
                    // 5.1.从cookie中获取数据
                    globalSessionId = LoginUtils.getKDCookieValue(request);
                }
                // verifyCookieSession rejecting the id discards it, so later fallbacks can still
                // supply a session.
                if (!SessionUtils.verifyCookieSession(request, globalSessionId)) {
                    globalSessionId = null;
                }
                // A session marked in the nocode_share cache is dropped outside /share/ paths when
                // the request carries no noCodeShareId header or parameter (checkNoCodeShare
                // returns true in that case).
                if (globalSessionId != null) {
                    if (!request.getRequestURI().contains("/share/")) {
                        String shareIdCache =
                            CacheLoginData.getAttribute("nocode_share", globalSessionId);
                        if (shareIdCache != null && checkNoCodeShare(request)) {
                            globalSessionId = null;
                        }
                    }
                }

                Map<String, String> sessionInfo = null;
                // 5.2.第三方轻应用的登录。第三方协同工具
                // 单点登录信息（比如用户id）与原有session的一致性，决定是否第三方登录
                boolean needThirdAuthtication = thirdAppsService.isNeedThirdAppHandle(request);
                // Empty default so getThirdSessionId gets a map even when the user lookup below is
                // skipped.
                Map<String, String> userInfo = new HashMap<String, String>(4);
                // A differing accountId parameter means the user switched account, so the session
                // and DAO are dropped to force a new login; the loaded sessionInfo stays available
                // for touchAppToken.
                if (globalSessionId != null && needThirdAuthtication) {
                    // 新添参数验证 accountId
                    String accountIdParameter = request.getParameter(ACCOUNT_ID);
                    if (StringUtils.isNotEmpty(accountIdParameter)) {
                        sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
                        sessionInfo = sessionDAO.getAttributesAsMap(new String[] {
                            "tenantId", "sandboxId", "language",
                            "userId", "userName", "userOpenId",
                            "orgId", "userType", "yzjAppId",
                            "yzjAppTicket", "accountId", "uid",
                            "loginOrg", "client"});
                        // 验证 accountId，是否相同，如果不一样，即为切换账套登录，需要重新登录
                        if (!accountIdParameter.equals(sessionInfo.get(ACCOUNT_ID))) {
                            globalSessionId = null;
                            sessionDAO = null;
                        }
                    }
                    // If the logged-in user's id equals the third-party user's fid, the existing
                    // session is kept and third-party login is skipped.
                    if (globalSessionId != null) {
                        String oldUserId = LoginUtils.getUserIdFromSession(sessionDAO, globalSessionId);
                        if (StringUtils.isNotEmpty(oldUserId)) {
                            userInfo = thirdAppsService.getThirdAppUserInfo(request);
                            if (userInfo != null && oldUserId.equals(userInfo.get("fid"))) {
                                // 登录用户相同，那么不需要处理。还原之前的判断
                                needThirdAuthtication = false;
                            }
                        }
                    }
                }
                // A non-empty third-party session id replaces the current one; an empty result
                // leaves the earlier id in place.
                if (needThirdAuthtication) {
                    String thirdSessionId = thirdAppsService.getThirdSessionId(request, response, userInfo);
                    if (StringUtils.isNotEmpty(thirdSessionId)) {
                        globalSessionId = thirdSessionId;
                        logger.info("@@第三方轻应用的登录成功。");
                    }
                }

                // 验证一下token在上面处理之后，是否可以继续使用。
                /**
                 * 以上两种方式都修改了session值，对应第三方认证和应用授权
                 */
                if (globalSessionId != null) {
                    // touchAppToken may get a null DAO and attribute map when the account check
                    // above did not run; a false result discards the session.
                    boolean isAvailable = ThirdAPIAPPUtils.touchAppToken(sessionDAO, sessionInfo, globalSessionId);
                    if (!isAvailable) {
                        globalSessionId = null;
                    }
                }

                // Encrypted session ids from file links are tried only when nothing else produced
                // a session.
                if (globalSessionId == null) {
                    // 5.3 解析并检查加密的SessionId
                    globalSessionId = EncreptSessionUtils.decryptSessionId(request);
                    // The string -1 signals a decrypt failure, which ends the request with an
                    // alert instead of falling back to other sources.
                    if ("-1".equalsIgnoreCase(globalSessionId)) {
                        // decrypt失败
                        globalSessionId = null;
                        // 添加页面提示信息，无权访问
                        String sMsg = ResManager.loadKDString("无效的文件访问。", "LoginFilter_0", BOS_LOGIN,
                            new Object[0]);
                        HttpUtils.webAlert(response, sMsg);
                        return;
                    }
                }

                // A kd_auth_code parameter can grant a guest session via getSessionIdFromCode; a
                // null or blank result leaves the id null.
                if (globalSessionId == null && StringUtils.isNotBlank(request.getParameter(KD_AUTH_CODE))) {
                    String tempSessionId = getSessionIdFromCode(request, response);
                    if (tempSessionId != null && StringUtils.isNotBlank(tempSessionId)) {
                        globalSessionId = tempSessionId;
                    }
                }

                // Message links return -1 on decrypt failure (alert and stop); a non-empty id is
                // copied into the current session through SessionManager.copySession.
                if (globalSessionId == null && LoginUtils.isSupportedKDEMessage()) {
                    globalSessionId = EncreptSessionUtils.decryptMessageLoginSessionId(request);
                    if ("-1".equalsIgnoreCase(globalSessionId)) {
                        // decrypt失败
                        globalSessionId = null;
                        // 添加页面提示信息，无权访问
                        String sMsg = ResManager.loadKDString("无效的短信访问。", "LoginFilter_1", BOS_LOGIN,
                            new Object[0]);
                        HttpUtils.webAlert(response, sMsg);
                        return;
                    } else if (!kd.bos.util.StringUtils.isEmpty(globalSessionId)) {
                        // 给当前会话加上session
                        SessionManager.copySession(request, response, globalSessionId);
                    }

                }
                // Last link-based source: a token-derived id, copied into the current session the
                // same way when present.
                if (globalSessionId == null) {
                    // 5.4 解析自令牌
                    globalSessionId = EncreptSessionUtils.decryptTokenSessionId(request);
                    if (kd.bos.util.StringUtils.isNotEmpty(globalSessionId)) {
                        // 给当前会话加上session
                        SessionManager.copySession(request, response, globalSessionId);
                    }
                }

                /**
                 * 未登录，并且是wsdl方式访问的，展示对应WSDL内容
                 */

                boolean isGuestPerm = false;
                // A wsdl request with no session is treated as permitted guest access so the
                // description can be shown.
                if (globalSessionId == null && needWsdl) {
                    isGuestPerm = true;
                }
                // Computed before the API checks from the possibly null DAO and id; it feeds both
                // the API guest check and needGuest below.
                boolean isGuestUser = LoginUtils.isGuestUser(sessionDAO, globalSessionId);
                // Without a session the API guest check may still grant guest access; with a
                // session, an API call from a guest user that the check does not allow loses its
                // session.
                if (globalSessionId == null && !isGuestPerm) {
                    // 6.3 不存在的guestsession，检查是否是api的guestsession
                    isGuestPerm = LoginUtils.isAPIByGuestUser(servletRequest, response, sessionDAO, globalSessionId);
                } else if (bAPI) {
                    boolean isGuestApi = LoginUtils.isAPIByGuestUser(servletRequest, response, sessionDAO,
                        globalSessionId);
                    if (isGuestUser && !isGuestApi) {
                        // 匿名用户不允许访问api请求
                        globalSessionId = null;
                    }
                }

                // Runs for every request that reaches this point, before the guest and SSO
                // decisions below.
                AllSSOHandler.handleLogoutLogic(request);
                // 判断是否是.do请求
                boolean isDo = request.getRequestURI().contains(".do");
                // Only page requests try guest login: no session, no guest permission, not API and
                // no .do in the URI; for example anonymous /index.html may log in as guest,
                // /form/x.do does not.
                if (globalSessionId == null && !isGuestPerm && !bAPI && !isDo) {
                    globalSessionId = LoginUtils.loginByGuestUser(request, response);
                    isGuestPerm = LoginUtils.isLoginByGuestUser(request, response);
                }
                // 非匿名访问时尝试SSO单点登录
                if (!isGuestPerm) {
                    // SSO may keep, replace or clear the id (see tryCreateSessionForSSO);
                    // guest-permitted requests skip it.
                    globalSessionId = tryCreateSessionForSSO(request, response, globalSessionId);
                }
                // WPS/OnlyOffice服务器的附件请求直接放行
                if (wpsFilterHandler(request)) {
                    // Requests from configured WPS or OnlyOffice servers go down the chain here
                    // with the response object, bypassing the guest, CSRF and login checks below.
                    filterChain.doFilter(request, response);
                    return;
                }

                // MediaHandler may answer the request itself using the resolved session id, which
                // ends processing.
                if (MediaHandler.executeHandler(request, response, filterChain, globalSessionId)) {
                    return;
                }

                // 6.如果外部API请求，匿名用户需要特殊处理
                if (bAPI && ((globalSessionId == null) && !isGuestPerm)) {
                    // 返回未经授权信息
                    String sLoginJson = getUnauthorizedData(request);
                    // API request with neither session nor guest permission receives a 401-style
                    // JSON body instead of a login page.
                    ActionUtil.writeResponseJson(servletResponse, sLoginJson);
                    return;
                }
                // 6.1.判断是否是匿名用户,并且尝试匿名用户访问页面
                boolean needGuest = isGuestUser || isGuestPerm;
                // needGuest combines a guest session and guest permission; a true result means the
                // form check already redirected the client.
                if (judgeGuestFormPermission(request, response, needGuest, sessionDAO, globalSessionId)) {
                    return;
                }

                // 6.2 webservice请求的处理
                if (isWebService && !needGuest) {
                    // With ignore-WS enabled a webservice call without session becomes guest
                    // access; otherwise a non-wsdl call uses the webservice access token, which
                    // must pass touchAppToken again.
                    if (LoginUtils.getIgnoreWS()) {
                        if (globalSessionId == null) {
                            isGuestPerm = true;
                        }
                    } else {
                        request.getQueryString();
                        // 检查新地址的access_token。可能是wsdl
                        if (!needWsdl) {
                            globalSessionId = LoginUtils.getWebServiceAccessToken(request);

                            // 校验token是否可用
                            boolean isAvailable = ThirdAPIAPPUtils.touchAppToken(sessionDAO, sessionInfo, globalSessionId);
                            if (!isAvailable) {
                                globalSessionId = null;
                            }
                        }
                    }
                }

                // isAllowAccess starts true so that, when no session is checked, the timeout
                // branches further down still fire; only a session denied by isAllowAccess turns
                // them off.
                String tenantId = null;
                String sandboxId = null;
                long orgId = 0;
                boolean isAllowAccess = true;
                // 6.2.正常session处理
                if (globalSessionId != null && !isGuestPerm) {

                    // 6.4 云之家分享链接重定向
                    if (!StringUtils.isEmpty(sYzjSharePathKey)) {
                        // A share anchor on a logged-in request always redirects to a URL built
                        // from the request and stops here.
                        String redirectMe = URLUtils.buildRedirectUrl(request);
                        String encodedUrl = response.encodeRedirectURL(response.encodeRedirectURL(redirectMe));
                        response.sendRedirect(encodedUrl);
                        return;
                    }

                    // 人脸登录身份验证，跳转到对应表单
                    if (AI_LOGIN_TYPE_FACE.equalsIgnoreCase(request.getParameter("aiLoginType"))) {
                        // For face login the formId is HTML-encoded before it is placed in the
                        // redirect target.
                        String formId =
                                SecurityUtils.htmlEncode(request.getParameter("formId"));
                        response.sendRedirect(String.format("index.html#/dform?formId=%s", formId));
                        return;
                    }

                    // 6.1.1 获取当前用户信息
                    sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
                    // The attributes are reloaded from the store for the final id, since earlier
                    // steps may have switched sessions; bizPartnerId, loginIP and kdCsrfToken are
                    // only read here.
                    sessionInfo = sessionDAO.getAttributesAsMap(new String[] {"tenantId",
                        "sandboxId", "language", "userId",
                        "userName", "userOpenId", "orgId",
                        "userType", "yzjAppId", "yzjAppTicket",
                        "kdCsrfToken", "accountId", "uid",
                        "loginIP", "loginOrg", "client",
                        "accCompanyId", "api3rdAppId",
                        "bizPartnerId" });

                    // isAllowAccess can deny third-party token sessions on entry pages; a denial
                    // skips the whole session block and turns off the timeout replies below.
                    isAllowAccess = isAllowAccess(sessionInfo, path, request);
                    if (sessionInfo != null && sessionInfo.size() > 0 && isAllowAccess) {
                        tenantId = sessionInfo.get("tenantId");
                        sandboxId = sessionInfo.get("sandboxId");
                        // An empty orgId keeps the default 0; a non-numeric one throws and ends in
                        // the generic error reply.
                        String userId = sessionInfo.get("userId");
                        if (!StringUtils.isEmpty(sessionInfo.get("orgId"))) {
                            orgId = Long.parseLong(sessionInfo.get("orgId"));
                        }
                        // 这里需要判断一下 session中的租户和用户是否可用
                        if (tenantId != null && userId != null) {
                            // 6.1.2 获取param中的参数
                            String lang = sessionInfo.get("language");
                            // Both tenantId and userId must be present; otherwise the else branch
                            // below answers ajax, API and webservice calls with an error, and
                            // other requests fall through to login handling.
                            String userName = sessionInfo.get("userName");
                            String userOpenId = sessionInfo.get("userOpenId");
                            String userType = sessionInfo.get("userType");
                            String yzjAppId = sessionInfo.get("yzjAppId");
                            String yzjAppTicket = sessionInfo.get("yzjAppTicket");
                            String uId = sessionInfo.get("uid");
                            String loginOrg = sessionInfo.get("loginOrg");
                            String client = sessionInfo.get("client");
                            String api3rdAppId = sessionInfo.get("api3rdAppId");// 授权应用
                            String accCompany = sessionInfo.get("accCompanyId");

                            String accountId = "";
                            if (sessionInfo.get(ACCOUNT_ID) != null) {
                                accountId = sessionInfo.get(ACCOUNT_ID);
                            }

                            // For mobile logins the session is updated in place when the request
                            // brings a different app id or ticket, and the SessionInfo uses the
                            // new values.
                            if (LoginType.MOBILE == loginType) {
                                if (appId != null && !appId.equals(yzjAppId)) {
                                    SessionManager.editSessionValue(globalSessionId, "yzjAppId", appId);
                                    yzjAppId = appId;
                                }
                                if (ticket != null && !ticket.equals(yzjAppTicket)) {
                                    SessionManager.editSessionValue(globalSessionId, "yzjAppTicket", ticket);
                                    yzjAppTicket = ticket;
                                }
                            }

                            // 6.1.3 进行CSRF跨站攻击的判断
                            if (isNeedCheck(isWebService, bAPI, needGuest, userId)) {
                                // CSRF and IP checks apply only to interactive users: user -1,
                                // API, webservice and guest requests skip them (see isNeedCheck);
                                // a failed token ends the request through SecurityUtils.checkCsrf.
                                if (!LoginUtils.chekCSRF(request, sessionInfo.get("kdCsrfToken"))) {
                                    SecurityUtils.checkCsrf(request, response, ResManager.loadKDString("系统检测到CSRF攻击，请重新登录系统。",
                                            "LoginFilter_31", BOS_LOGIN, new Object[0]));
                                    return;
                                }
                                // 6.1.4 登录IP地址的检查
                                if (!isWebService && !LoginUtils.chekIP(request, sessionInfo.get("loginIP"))) {
                                    // IP binding is skipped for webservice calls even inside this
                                    // branch.
                                    SecurityUtils.checkCsrf(request, response, ResManager.loadKDString("系统检测到您的IP地址已发生变化，请重新登录系统。",
                                            "LoginFilter_30", BOS_LOGIN, new Object[0]));
                                    return;
                                }
                            }

                            // 创建SessionInfo
                            SessionInfo si = new SessionInfo();
                            // The SessionInfo mirrors the loaded attributes; orgId goes in as
                            // text, so an absent org becomes 0.
                            si.setTenantId(tenantId);
                            si.setSandboxId(sandboxId);
                            si.setOrgId(String.valueOf(orgId));
                            si.setUserId(userId);
                            si.setUserName(userName);
                            si.setUserOpenId(userOpenId);
                            si.setUserType(userType);
                            si.setYzjAppId(yzjAppId);
                            si.setYzjAppTicket(yzjAppTicket);
                            si.setLanguage(lang);
                            si.setUid(uId);
                            si.setAccCompany(accCompany);
                            si.setAccountId(accountId);
                            si.setClient(client);

                            // The third-party app id is only carried for sessions whose client is
                            // API.
                            if (LoginClientEnum.API.getDesc().equalsIgnoreCase(client)) {
                                si.setApi3rdAppId(api3rdAppId);
                            }

                            if (loginOrg != null) {
                                si.setLoginOrg(loginOrg);
                            }
                            if (kd.bos.util.StringUtils.isNotEmpty(sessionInfo.get("bizPartnerId"))) {
                                si.setBizPartnerId(sessionInfo.get("bizPartnerId"));
                            }

                            // Requests that LoginUtils flags get operation type MA on the session
                            // info.
                            if (LoginUtils.isNeedAddOperation(request)) {
                                si.setOperationType("MA");
                            }

                            /**
                             * 验证应用领取和应用登录，到这里才有sessionInfo
                             */
                            String appNumber = request.getParameter("appNumber");
                            // App-number verification runs only when the tenant enables
                            // login_app_number_enable; a true result from LingappVerifier means
                            // the user was blocked and a response was written.
                            if (StringUtils.isNotEmpty(appNumber)) {
                                if ("true".equalsIgnoreCase(kd.bos.session.SystemPropertyUtils.getProptyByTenant("login_app_number_enable", tenantId))) {
                                    if (LingappVerifier.verifyAll(request, response, yzjAppId, yzjAppTicket, accountId,
                                        sandboxId, userOpenId)) {
                                        // 阻止非法用户
                                        return;
                                    }
                                }
                            }

                            // Binds the request context for this session; every step after it,
                            // including routing, download and page output, runs under this
                            // identity.
                            RequestContextCreator.create(request, globalSessionId, si);

                            RouteService formRouteService = new FormRouteServiceImpl();
                            // Form routing may redirect to another target and end the request.
                            if (formRouteService.isJumpRoute(request, response, globalSessionId)) {
                                return;
                            }

                            // 下载
                            if (isDownloadPlugin) {
                                // Client downloads are answered here, which is why static-file
                                // pass-through above excludes them.
                                ApiInterfaceAction.getDetailByPath(request, response);
                                return;
                            }

                            // A cached ticket causes a redirect to the same page without the
                            // ticket, ending this request.
                            boolean isHideTicket = hideTicket(request, response, accountId);
                            if (isHideTicket) {
                                return;
                            }
                            // 是否给手机门户重定向页面
                            if (LoginUtils.isPortal(request)) {
                                // Mobile portal requests get a portal redirect page instead of the
                                // chain.
                                LoginUtils.outputPortalString(request, response);
                                return;
                            }

                            // The index and nocode entry pages are generated HTML written
                            // directly, not served by the chain.
                            if (LoginUtils.isIndexHTML(request)) {
                                // 走新框架
                                LoginUtils.outputString(response, LoginUtils.getIndexHtml(request));
                                return;
                            } else if (path.contains("/nocode.html") || path.contains("/nocodedebug.html")) {
                                LoginUtils.outputString(response, LoginUtils.getNoceIndexHtml(request));
                                return;
                            }

                            // 未被URL映射处理的请求继续过滤链
                            if (!LoginUtils.isHandledUrlMap(request, response)) {
                                // Requests not answered by the URL map continue down the chain;
                                // both cases return here.
                                filterChain.doFilter(servletRequest, servletResponse);
                            }
                            return;
                        } else {
                            // Session without tenant or user: only ajax, API and webservice
                            // callers get an error here; other requests continue to the guest and
                            // login handling below.
                            if (bAjax) {
                                // 返回错误
                                outputAjaxSessionError(servletResponse);
                                return;
                            } else if (bAPI) {
                                outputAPISessionErroror(servletResponse);
                                return;
                            } else if (isWebService) {
                                // 返回错误
                                loginManage.outputWebServiceSessionErroror(servletResponse);
                                return;
                            }
                        }
                    }
                }

                // 匿名登陆单独处理
                if (isGuestPerm) {

                    // 创建SessionInfo
                    SessionInfo si = getGuestSessionData(request, sandboxId);
                    // An existing guest session id is reused; any other id is replaced with one
                    // from getGuestGloalSessionId.
                    if (!LoginUtils.isGuestSessionId(globalSessionId)) {
                        globalSessionId = LoginUtils.getGuestGloalSessionId(request, response, bAPI);
                    }
                    // Guest requests run under the synthetic guest SessionInfo, whose sandboxId is
                    // still the null default.
                    RequestContextCreator.create(request, globalSessionId, si);

                    if (LoginUtils.isIndexHTML(request)) {
                        // 走新框架
                        LoginUtils.outputString(response, LoginUtils.getIndexHtml(request));
                        return;
                    }
                    // 未被URL映射处理的请求继续过滤链
                    if (!LoginUtils.isHandledUrlMap(request, response)) {
                        filterChain.doFilter(servletRequest, servletResponse);
                    }
                    return;
                }

                // From here the request has no usable session and no guest permission;
                // public-account paths are handled by LoginManage, and any exception is rethrown
                // as ServletException with only its message.
                if (path.contains("/asimov/")) {// 公众号处理
                    try {
                        loginManage.doYunzhijiaPubacc(request, response);
                    } catch (Exception e) {
                        throw new ServletException(e.getMessage());
                    }
                    return;
                }

                // 7.若未登录。首先redirect登录页面。如果是非登录页面，则重新回到原始访问
                if (LoginType.STANDALONE == loginType) {
                    // 独立应用，重定向登录页面
                    loginManage.redirectToStandaloneLogin(request, response);
                    // Standalone deployments always answer unauthenticated requests with the
                    // standalone login redirect, so none of the checks below run for them.
                    return;
                } else if (LoginType.MOBILE == loginType && !LoginManage.enableYzjApps(tenantId)) {
                    // 用户适用轻应用中心
                    loginManage.loginByLightAppId(request, response, appId, ticket);
                    return;
                } else {
                    // QR login: with both token and ticket the ticket and the index URL are stored
                    // under a cache type derived from the token, and the response body is left
                    // empty.
                    String token = request.getParameter("token");
                    if (StringUtils.isNotEmpty(token) && StringUtils.isNotEmpty(ticket)) {
                        Map<String, String> mpQR = new HashMap<String, String>();
                        mpQR.put("ticket", ticket);
                        mpQR.put("URL", String.format("%sindex.html", RevProxyUtil.getURLContextPath(request)));
                        String cacheType = CacheLoginData.getType4YzjQR(token);
                        CacheLoginData.setAttributes(cacheType, mpQR);
                        return;
                    }

                }

                // session 检查的是是否异步请求
                if (bAjax && isAllowAccess) {
                    // Timeout replies are sent only when access was not denied by isAllowAccess; a
                    // denied session skips these and ends at a login page or login redirect.
                    loginManage.outputAjaxTimeoutError(servletResponse);
                    return;
                }
                // 检查外部的API请求处理
                if (bAPI && isAllowAccess) {
                    loginManage.outputAPITimeoutErroror(servletResponse);
                    return;
                }
                // 检查是否是webservice
                if (isWebService && isAllowAccess) {
                    loginManage.outputWebServiceSessionErroror(servletResponse);
                    return;
                }

                // 统一处理手机端在轻应用里的免登录
                if (!StringUtils.isEmpty(appId) && !StringUtils.isEmpty(ticket)
                    && !LoginManage.enableYzjApps(tenantId)) {
                    // 用户适用轻应用中心
                    loginManage.loginByLightAppId(request, response, appId, ticket);
                    return;
                }

                // 如果访问登录界面，则直接放行。
                if (Pattern.matches(".*/login.*.html", path.toLowerCase(Locale.ENGLISH))) {
                    filterChain.doFilter(servletRequest, servletResponse);
                    return;
                } else if (path.contains("yzjChatCallbackAction.do")) {
                    // 云之家聊天回调直接放行
                    filterChain.doFilter(servletRequest, servletResponse);
                    return;
                } else {
                    // Requests that needed third-party login go to the third-party login flow; all
                    // others get the normal login page.
                    if (needThirdAuthtication) {
                        thirdAppsService.toSendLogin(request, response);
                        return;
                    } else {
                        loginManage.showLoginPage(request, response);
                        return;
                    }
                }
            } else {
                // mapping 的默认跳转
                filterChain.doFilter(servletRequest, servletResponse);
            }
        } catch (KDException ex) {
            // 避免web异常转化为API异常
            ErrorCode code = ex.getErrorCode();
            // Web-type errors become an HTML error page so browser requests do not receive API
            // JSON; any other code becomes login-style JSON carrying that code.
            if (Constants.KD_WEB_EXCEPTION.equals(code)) {
                String resp = LoginUtils.getErrorPageString(ex.getMessage());
                ActionUtil.writeResponseResult(servletResponse, resp);
            } else {

                String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
                ActionUtil.writeResponseJson(servletResponse, resp);
            }
        } catch (Throwable e) {
            // Unexpected errors are logged and reported as a system-error JSON reply with the
            // original message; if writing that reply fails, the error is dropped so the filter
            // still returns normally.
            logger.error(e);
            KDException loginException = new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString(
                "系统错误，请联系系统管理员。%s", "LoginFilter_3", BOS_LOGIN, new Object[] {e.getMessage()}));
            String resp = LoginUtils.getLoginResponse(String.valueOf(loginException.getErrorCode().getCode()),
                loginException.getMessage());
            try {
                ActionUtil.writeResponseJson(servletResponse, resp);
            } catch (Exception ex) {
                try {
                    throw e;
                } catch (Throwable ignored) {
                }
            }

        }

    }

    /**
     * WPS/OnlyOffice 服务器的附件请求是否直接放行
     * @param request
     * @return
     */
    private boolean wpsFilterHandler(HttpServletRequest request) {
        // Only OnlyOffice callbacks and WPS v3 third-party paths qualify, and they pass only when
        // the caller's host is in the configured server list.
        if (request.getRequestURI().contains("/attachment/v1/3rd/file/onlyoffice") || request.getRequestURI().contains("/attachment/v3/3rd/")) {
            logger.info("getAccountId=>" + RequestContext.get().getAccountId());
            // The caller's context is saved so it can be restored when the host check fails; a
            // context switched for WPS stays in place only when the request is accepted.
            RequestContext callerContext = RequestContext.get();
            if (request.getRequestURI().contains("/attachment/v3/3rd/")) {
                // For WPS v3 a differing accountId in X-User-Query switches to a guest request
                // context for that account before the host check.
                String accountIdByWps = getIdentifyParam(request);
                if (org.apache.commons.lang3.StringUtils.isNotBlank(accountIdByWps) && !RequestContext.get().getAccountId().equals(accountIdByWps)) {
                    logger.info("accountIdByWps=>" + accountIdByWps);
                    Account account = LoginAccountFactory.createInstanceByCustom(
                            accountIdByWps, request).getAccount();
                    LoginUtils.createGuestRequestContext(request, account);
                }
            }
            logger.info("getAccountId after=>" + RequestContext.get().getAccountId());
            // 查询第三方配置 选择情况
            IParameterReaderService service =
                    (IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class);
            Map<String, Object> params = service.loadPublicParameterFromCache("bos_fileserverconfig");
            String wpsv3serveraddress =
                    (String)params.get("wpsv3serveraddress");

            String onlyofficedeployaddress =
                    (String)params.get("onlyofficedeployaddress");
            // The remote host is split on commas into a list; entries keep any spaces, so a
            // configured host must match an entry exactly.
            String remoteHost = NetAddressUtils.getRemoteHost(request);
            String[] ips = remoteHost.split(",");
            List<String> ipList = Arrays.asList(ips);
            // WPS v3 is checked first; either match returns true and keeps any switched context.
            if (isForWpsV3(wpsv3serveraddress, ipList)) {
                return true;
            }

            if (isForOnlyoffice(onlyofficedeployaddress, ipList)) {
                return true;
            }
            // 不是wps/onlyoffice服务器的请求，不保留切换的环境
            RequestContext.set(callerContext);
        }
        return false;
    }

    /**
     * Parses X-User-Query as a query string; for x=1&accountId=42 it returns 42. Pairs without
     * exactly one = are skipped, the last accountId wins, and a missing header or key yields an
     * empty string.
     */
    private static String getIdentifyParam(HttpServletRequest request) {
        String identifyParam = request.getHeader("X-User-Query");
        logger.info("wps v3 get custom param is:" + identifyParam);
        String accountId = "";
        if (StringUtils.isNotEmpty(identifyParam)) {
            String[] params = identifyParam.split("&");
            for (String param : params) {
                String[] kv = param.split("=");
                if (kv.length == 2 && kv[0].equals(ACCOUNT_ID)) {
                    accountId = kv[1];
                }
            }

        }
        return accountId;
    }
    private boolean isForOnlyoffice(String onlyofficedeployaddress, List<String> ips) {
        return ipHandleFilter(onlyofficedeployaddress, ips);
    }

    private boolean isForWpsV3(String wpsv3serveraddress, List<String> ips) {
        return ipHandleFilter(wpsv3serveraddress, ips);
    }

    /**
     * A blank configured address list never matches; otherwise any comma-separated entry equal to
     * an item in ips matches, for example config h1,h2 and hosts [h2] gives true.
     */
    private boolean ipHandleFilter(String address, List<String> ips) {
        if(org.apache.commons.lang3.StringUtils.isBlank(address))
            return false;
        for (String ip : address.split(",")) {
            if (ips.contains(ip)) {
                return true;
            }
        }
        return false;
    }

    private ServletRequest getRequestWrapper(HttpServletRequest request) throws IOException {
        ServletRequest requestWrapper;
        // The header value original (any case) selects the KDFly wrapper; any other value or no
        // header selects the default wrapper.
        if ("original".equalsIgnoreCase(request.getHeader("kd-transfer-encoding"))) {
            requestWrapper = new KDFlyHttpServletRequestWrapper((request));
        } else {
            requestWrapper = new KDHttpServletRequestWrapper((request));
        }
        return requestWrapper;
    }

    protected boolean tryRedirectNewAccessToken(
        FilterChain filterChain,
        HttpServletRequest request,
        HttpServletResponse response, String realUrl) throws IOException, ServletException {
        // Only /kapi/ paths take part; false lets doFilter continue with its own token handling.
        if (!realUrl.startsWith("/kapi/")) {
            return false;
        }
        KDSignHttpServletRequestWrapper requestWrapperNew = new KDSignHttpServletRequestWrapper(request);
        ApiCommonResult<AuthResult> apiAuthResult =
            OpenApiServiceManager.getApiAuthorizeService().auth(requestWrapperNew, response, filterChain);
        // OLD_VALIDWAY means the request uses an older access token style, so false hands it back
        // to doFilter's session logic.
        if (!apiAuthResult.getStatus()
            && TokenErrorCode.OLD_VALIDWAY.getCode().equalsIgnoreCase(apiAuthResult.getErrorCode())) {
            // 旧access_token的处理
            return false;
        }
        // Any other failed authorization counts as handled: true ends doFilter without further
        // output from this method.
        if (!apiAuthResult.getStatus()) {
            // token授权失败，
            return true;
        }
        // HandleResult carries the account and user info; its language and auth type are read
        // later when no session id is returned.
        HandleResult result = new HandleResult();
        result.setAccountId(apiAuthResult.getData().getAccountId());
        Account currentCenter = LoginAccountFactory
            .createInstanceByCustom(apiAuthResult.getData().getAccountId()).getAccount();
        Long agentUserId = apiAuthResult.getData().getAgentUserId();
        Map<String, String> userInfo = apiAuthResult.getData().getUserInfo();
        // 既没有代理用户也没有用户信息时，参数校验失败。
        if (agentUserId == null && MapUtils.isEmpty(userInfo)) {
            // A token with neither agent user nor user info cannot identify anyone and fails with
            // an invalid-parameter error.
            throw new KDException(new ErrorCode(TokenErrorCode.API_REQUEST_INVALID_PARAMETERS.getCode(), ResManager
                .loadKDString("参数错误，用户不存在。", "LoginAPI_8", BOS_LOGIN, new Object[0])));
        }
        // 如果代理用户不为空
        if (agentUserId != null) {
            // 获取用户语言
            Lang lang = LoginLangUtils.getLoginLanguage(request);
            // An agent user replaces the token's user info with the ERP user looked up in the
            // request's login language; an empty lookup fails below.
            userInfo = LoginUserService.getErpUserInfoByUserId(currentCenter, agentUserId.toString(), lang.name());
        }
        if (MapUtils.isEmpty(userInfo)) {
            // 没有查到用户，接口返回。
            throw new KDException(new ErrorCode(TokenErrorCode.API_REQUEST_INVALID_PARAMETERS.getCode(),
                ResManager.loadKDString("您的账号在系统中不存在。", "LoginFilter_10", BOS_LOGIN, new Object[0])));
        }
        result.setUserInfo(userInfo);

        // The token may carry a session id; when it is empty createRequestForLoadSession builds a
        // context from user info instead.
        String globalSessionId = apiAuthResult.getData().getAccessToken();
        // 创建请求上下文
        createRequestForLoadSession(request, apiAuthResult, result, currentCenter, userInfo, globalSessionId);

        // The chain receives the signing wrapper, not the original request, and this method
        // reports the request as handled.
        filterChain.doFilter(requestWrapperNew, response);
        return true;
    }

    private void createRequestForLoadSession(HttpServletRequest request,
        ApiCommonResult<AuthResult> apiAuthResult,
        HandleResult result, Account currentCenter, Map<String, String> userInfo, String globalSessionId) {
        // With a session id, the stored SessionInfo is loaded and bound with the false flag used
        // by both branches.
        if (StringUtils.isNotEmpty(globalSessionId)) {
            SessionInfo sessionInfo = SessionUtils.getSessinInfoBySessionId(globalSessionId);
            RequestContextCreator.create(request, globalSessionId, sessionInfo, false);
        } else {
            // 如果globalSessionId 为空，因为只处理过token，对应之前应用授权的逻辑，需要设置API上下文
            ApiContext context = ApiContext.create();
            // Without a session the app number and id go into a fresh ApiContext, and a
            // SessionInfo is built from user info keys forgid, fid, ftruename, fopenid, userType
            // and fuid.
            context.setAppNum(apiAuthResult.getData().getThirdAppNumber());
            context.setAppId(apiAuthResult.getData().getThirdId());
            ApiContext.set(context);
            SessionInfo si = new SessionInfo();
            if (currentCenter != null) {
                si.setTenantId(currentCenter.getTenantId());
            }
            // These values come straight from the map; keys missing from user info leave the
            // matching fields null.
            si.setOrgId(userInfo.get("forgid"));
            si.setUserId(userInfo.get("fid"));
            si.setUserName(userInfo.get("ftruename"));
            si.setUserOpenId(userInfo.get("fopenid"));
            si.setUserType(userInfo.get("userType"));
            si.setLoginIP(NetAddressUtils.getRemoteHost(request));
            // 设置语言。
            if (result.getLanguage() != null) {
                si.setLanguage(result.getLanguage().toString());
            }
            si.setUid(userInfo.get("fuid"));
            si.setClient(LoginClientEnum.API.getDesc());

            si.setAccountId(currentCenter.getAccountId());
            // 设置时间
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Login time is the current time in yyyy-MM-dd HH:mm:ss, using the JVM default time
            // zone.
            si.setLoginTime(df.format(new Date()));

            // 设置验证方式
            si.setAuthType(result.getAuthType());

            // The token's auth type overrides the one from HandleResult whenever it is non-blank.
            if (StringUtils.isNotBlank(apiAuthResult.getData().getAuthType())) {
                si.setAuthType(apiAuthResult.getData().getAuthType());
            }
            si.setApi3rdAppId(apiAuthResult.getData().getThirdId() + "");
            si.setApi3rdAppNum(apiAuthResult.getData().getThirdAppNumber());

            // The synthetic context is bound with session id -1, since no stored session backs it.
            RequestContextCreator.create(request, "-1", si, false);
        }
    }

    /**
     * Returns true only when it has sent a redirect, which ends doFilter.
     */
    private boolean hideTicket(HttpServletRequest request, HttpServletResponse response, String accountId) {
        boolean isHideTicket = false;
        String ticket = request.getParameter("ticket");
        if (StringUtils.isNotEmpty(ticket)) {
            try {
                String queryS = request.getQueryString();
                String path = request.getRequestURI();
                // The ticket must be cached under the account id; uncached tickets leave the URL
                // alone.
                String ticketCache = CacheLoginData.getAttribute(accountId, ticket);
                if (StringUtils.isNotEmpty(ticketCache)) {
                    isHideTicket = true;
                    // Both the key and the ticket value are removed from the query; ticket=abc&x=1
                    // becomes &x=1, giving index.html?&x=1.
                    queryS = queryS.replace("ticket=", "").replace(ticket, "");
                    StringBuilder builder = new StringBuilder(RevProxyUtil.getURLContextPath(request));
                    // Only mobile.html, index.html and the share-open endpoint are rewritten;
                    // other paths keep their ticket and no redirect is sent.
                    if (path.contains("/mobile.html")) {
                        builder.append("mobile.html");

                    } else if (path.contains("/index.html")) {
                        builder.append("index.html");
                    } else if (path.contains("/integration/yzjShareOpen.do")) {
                        builder.append("integration/yzjShareOpen.do");
                    } else {
                        // 其他保持兼容处理
                        isHideTicket = false;
                    }
                    if (isHideTicket) {
                        builder.append("?").append(queryS);
                        response.sendRedirect(builder.toString());
                    }
                }
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
        }
        // 如果成功跳转返回就不会在执行其他的过滤
        return isHideTicket;
    }

    /**
     * Applies only when the query is exactly wsdl or contains wsdl=; separately, any path ending
     * /kws/ counts as wsdl whatever the query.
     */
    private boolean isNeedWsdl(String path, HttpServletRequest request) {
        String queryS = request.getQueryString();
        if (StringUtils.isNotEmpty(queryS) && (queryS.equals("wsdl") || queryS.contains("wsdl="))) {
            String wsdlWitheListStr = kd.bos.session.SystemPropertyUtils.getProptyByTenant(WSDL_WHITE_LIST,
                RevProxyUtil.getTenantId(request));
            String wsdlWhitePattern = kd.bos.session.SystemPropertyUtils.getProptyByTenant(WSDL_WHITE_PATTERN,
                RevProxyUtil.getTenantId(request));
            // GET on /kws/ or /kapi/v2/ with a query starting with wsdl is allowed before any
            // tenant configuration is read.
            if ("get".equalsIgnoreCase(request.getMethod()) && (path.contains("/kws/") || path.contains("/kapi/v2/"))
                && queryS.startsWith("wsdl")) {
                // wsdl 默认允许访问
                return true;
            }
            // The white list is a JSON string list matched by substring; if no entry matches, the
            // path must equal the raw property text. The regex property is used only when no list
            // is set.
            if (StringUtils.isNotEmpty(wsdlWitheListStr)) {
                List<String> wsdlWitheList = SerializationUtils.fromJsonStringToList(wsdlWitheListStr,
                    String.class);
                for (String wsdlWitheName : wsdlWitheList) {
                    if (path.contains(wsdlWitheName)) {
                        return true;
                    }
                }
                return path.equals(wsdlWitheListStr);
            } else if (StringUtils.isNotEmpty(wsdlWhitePattern)) {
                return Pattern.matches(wsdlWhitePattern, path);
            }

        }
        if (path.endsWith("/kws/")) {
            return true;
        }
        return false;
    }

    /**
     * 当访客访问页面时，有三种情况，1.form 传入的不是pageid。2. form 传入的是 pageId。3.没有form
     * 
     * @param request
     * @param response
     * @param isGuestUser
     * @param sessionDAO
     * @param globalSessionId
     */
    private boolean judgeGuestFormPermission(HttpServletRequest request, HttpServletResponse response,
        boolean isGuestUser, SessionDAO sessionDAO, String globalSessionId) throws IOException {
        // Returns true when it has redirected a guest away from a form the guest may not open;
        // non-guests and requests without any form always get false.
        boolean isHandle = false;
        String form = request.getParameter("form");
        if (StringUtils.isEmpty(form)) {
            form = request.getParameter("formId");
        }
        String billFormId = request.getParameter("billFormId");

        // Root pages with no form and no page id are checked as the main console form.
        if (StringUtils.isEmpty(form) && LoginUtils.isRootPage(request) && !LoginUtils.isIincludePageId(request)) {
            form = "pc_main_console";
        }

        // 如果变量form不为空，继续进行其他判断
        if (StringUtils.isNotEmpty(form) && isGuestUser) {
            // The check runs under a context bound to the guest session; with billFormId present,
            // that form's answer replaces the first one.
            boolean hasRight = false;
            // 检查匿名用户是否可以访问该表单
            try {
                SessionInfo si = LoginUtils.getSessionInfoBySessionId(request, globalSessionId);
                if (si != null) {
                    RequestContextCreator.create(request, globalSessionId, si);
                    Object formObject =
                        DispatchServiceHelper.invokeBOSService("FormService", "checkGuestAccess", form);
                    if (formObject instanceof Boolean) {
                        hasRight = (Boolean)formObject;
                    }
                    if (StringUtils.isNotEmpty(billFormId)) {
                        formObject =
                            DispatchServiceHelper.invokeBOSService("FormService", "checkGuestAccess", billFormId);
                        if (formObject instanceof Boolean) {
                            hasRight = (Boolean)formObject;
                        }
                    }
                }
            } catch (Exception e) {
                // A failed service call denies access; a missing session info also leaves access
                // denied.
                logger.error("调用FormService。checkGuestAccess 失败 ", e);
                hasRight = false;
            }
            // Denied guests go to mobile.html or index.html with the original query string
            // appended.
            if (!hasRight) {
                String url = "";
                if (isMobile(request)) {
                    url = "mobile.html";
                } else {
                    url = "index.html";
                }
                url = RevProxyUtil.getURLContextPath(request) + url;
                // 增加页面参数跳转
                String params = request.getQueryString();
                if (StringUtils.isNotEmpty(params)) {
                    url += ("?" + params);
                }

                String tenantId = RevProxyUtil.getTenantId(request);
                Account currentCenter =
                    LoginAccountFactory.createInstanceBySession(globalSessionId, Optional.of(tenantId)).getAccount();
                String plugin = currentCenter.getSsoPlugin();
                // Accounts with a third-party source and an SSO plugin get the login page with the
                // return URL; all others go to the YZJ login redirect.
                if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())
                    && StringUtils.isNotEmpty(plugin)) {
                    loginManage.showLoginPage(request, response, url);
                } else {

                    loginManage.redirectToYZJLogin(request, response, url);
                }
                isHandle = true;
            }
        }
        return isHandle;
    }

    /**
     * Builds a guest identity: user and uid -1, name Guest, user type 1, login org 0, and the
     * account resolved from the request.
     */
    private SessionInfo getGuestSessionData(HttpServletRequest request, String sandboxId) {
        SessionInfo si = new SessionInfo();
        String tenantId = RevProxyUtil.getTenantCode(request);
        si.setTenantId(tenantId);
        si.setSandboxId(sandboxId);
        si.setUserId("-1");
        si.setUserName("Guest");
        si.setUserOpenId("");
        si.setUserType("1");
        si.setYzjAppId("");
        si.setYzjAppTicket("");
        si.setLanguage(LoginLangUtils.getLoginLanguage(request).toString());
        si.setUid("-1");

        Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        si.setAccountId(currentCenter.getAccountId());
        String loginType = request.getParameter("logintype");
        String lType = LoginClientEnum.WEB.getDesc();
        // Client is MOBILE only when logintype is mobile (any case); every other value gives WEB.
        if ("mobile".equalsIgnoreCase(loginType)) {
            lType = LoginClientEnum.MOBILE.getDesc();
        }
        si.setClient(lType);

        si.setLoginOrg("0");
        return si;
    }

    /**
     * Returns null when none of the three parameters is set.
     */
    public String getAPPId(HttpServletRequest request) {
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
     * The accessToken header wins; access_token is read only when it is empty, and null means no
     * header token.
     */
    public String getHeaderAccessToken(HttpServletRequest request) {
        String sHeaderAccess_Token = request.getHeader("accessToken");
        if (StringUtils.isEmpty(sHeaderAccess_Token)) {
            sHeaderAccess_Token = request.getHeader(GLOBAL_COOKIE_ACCESS_TOKEN_KEY);
        }
        return sHeaderAccess_Token;
    }

    /**
     * 如果http请求是api，并且session不能用，则在响应体输出api错误。
     * 
     * @param servletResponse 响应报文
     * @throws IOException 输入输出异常
     */
    private void outputAPISessionErroror(ServletResponse servletResponse) throws IOException {
        // API callers get error_code 1, the same code used by the unauthorized reply.
        Map<String, Object> mpErr = new HashMap<String, Object>();
        mpErr.put(SUCCESS, false);
        mpErr.put(ERROR_CODE, 1);
        mpErr.put(ERROR_DESC,
            ResManager.loadKDString("session数据不正确，请联系系统管理员。 ", "LoginFilter_5", BOS_LOGIN, new Object[0]));
        String sLoginJson = JSONUtils.toString(mpErr);
        ActionUtil.writeResponseJson(servletResponse, sLoginJson);
    }

    /**
     * 如果http请求是异步请求，并且session不能用，输出错误
     * 
     * @param servletResponse
     * @throws IOException
     */
    private void outputAjaxSessionError(ServletResponse servletResponse) throws IOException {
        Map<String, Object> mpErr = new HashMap<String, Object>();
        mpErr.put(SUCCESS, false);
        // Ajax callers get error_code 100, so they can tell a session error apart from API errors.
        mpErr.put(ERROR_CODE, 100);
        mpErr.put(ERROR_DESC,
            ResManager.loadKDString("Ajax session错误，请联系系统管理员。 ", "LoginFilter_14", BOS_LOGIN, new Object[0]));
        String sLoginJson = JSONUtils.toString(mpErr);
        ActionUtil.writeResponseJson(servletResponse, sLoginJson);
    }

    /**
     * 检查http请求是否是ajax请求
     * 
     * @param request http请求
     * @return true代表是ajax，否则是普通的http请求
     */
    private boolean isAjax(HttpServletRequest request) {
        // Ajax is either X-Requested-With: XMLHttpRequest or an ajax header equal to true, both
        // compared case-insensitively.
        boolean returnAjax = false;
        String requestType = request.getHeader("x-requested-with");

        String isAjax = request.getHeader(AJAX_HEADER);
        if (XML_HTTP_REQUEST.equalsIgnoreCase(requestType) || "true".equalsIgnoreCase(isAjax)) {
            returnAjax = true;
        }
        return returnAjax;
    }

    private String tryCreateSessionForSSO(HttpServletRequest request, HttpServletResponse response,
        String globalSessionId) {
        SSOAuthResult ssoAuthResult = loginSSOInterceptor(request, response, globalSessionId);
        // DONOTHING keeps the id, SET replaces it, RESET logs out the cookie session and returns
        // null; any other type is a system error.
        if (ssoAuthResult.getType() == SSOAuthResult.SSOSessionType.DONOTHING) {
            return globalSessionId;
        } else if (ssoAuthResult.getType() == SSOAuthResult.SSOSessionType.SET) {
            return ssoAuthResult.getSessionId();
        } else if (ssoAuthResult.getType() == SSOAuthResult.SSOSessionType.RESET) {
            loginoutForSession(request, response);
            return null;
        } else {
            throw new KDException(LoginErrorCode.systemError);
        }
    }

    /**
     * An existing session is re-checked with retryAuth; without one, a full auth runs. Known SSO
     * error codes become DONOTHING and others propagate.
     */
    private SSOAuthResult loginSSOInterceptor(HttpServletRequest request, HttpServletResponse response,
        String globalSessionId) {
        try {
            ISSOAuth ssoAuth = new SSOAuth(request, response);
            if (globalSessionId != null) {
                return ssoAuth.retryAuth(globalSessionId);
            } else {
                return ssoAuth.auth();
            }
        } catch (KDException e) {
            if (SSOErrorCode.match(e.getErrorCode())) {
                return SSOAuthResult.donothing();
            }
            throw e;
        }
    }

    /**
     * 登出
     */
    private void doLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // When the third-party SSO logout has already answered, no local redirect is sent.
        if (loginoutForSession(request, response)) {
            return;
        }

        String mainWebSite = RevProxyUtil.getURLContextPath(request);
        String redirectPage = request.getParameter(KEY_REQUEST_REDIRECT);
        // The redirect parameter is checked by URLUtils before use, then appended to the site
        // root, so index.html leads to the root plus index.html.
        redirectPage = URLUtils.checkRedirectUrl(request, redirectPage);

        // Standalone logins return to the site root and ignore any redirect parameter.
        if (isStandLone()) {
            response.sendRedirect(String.format("%s", mainWebSite));
        } else if (AgentUtil.isMobile(request)) {
            // Mobile logout passes the checked redirect on as a query parameter of
            // login-mobile.html.
            String redirect = request.getParameter(KEY_REQUEST_REDIRECT);
            redirect = URLUtils.checkRedirectUrl(request, redirect);
            // 手机
            String url = String.format("%slogin-mobile.html", mainWebSite);
            if (StringUtils.isNotEmpty(redirect)) {
                url += ("?" + KEY_REQUEST_REDIRECT + "=" + redirect);
            }
            response.sendRedirect(url);
        } else {
            // MC systems use login-mc.html and other PC systems login.html, unless a checked
            // redirect page is given.
            if (LoginUtils.isMCSystem()) {
                if (kd.bos.util.StringUtils.isEmpty(redirectPage)) {
                    response.sendRedirect(String.format("%slogin-mc.html", mainWebSite));
                } else {
                    response.sendRedirect(String.format("%s%s", mainWebSite, redirectPage));
                }
            } else {
                if (kd.bos.util.StringUtils.isEmpty(redirectPage)) {
                    // PC端
                    response.sendRedirect(String.format("%slogin.html", mainWebSite));
                } else {
                    response.sendRedirect(String.format("%s%s", mainWebSite, redirectPage));
                }
            }
        }

    }

    /**
     * Returns true only when it handed logout to a third-party SSO plugin; the local session
     * removal and online-user logout run in every case before that.
     */
    private boolean loginoutForSession(HttpServletRequest request, HttpServletResponse response) {
        String globalSessionId = LoginUtils.getKDCookieValue(request);
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
        Map<String, String> attributes = sessionDAO.getAttributesAsMap(new String[] { "apptype", "client" });
        // The session id is added so OnlineUserUtil can identify the session along with its
        // apptype and client.
        attributes.put("sessionId", globalSessionId);
        // 登出与session相关的
        String accountId = "";
        String tenantId = RevProxyUtil.getTenantCode(request);
        // removeSessionId starts from an empty account id and returns the account used to decide
        // on SSO logout.
        accountId = new LoginManage().removeSessionId(request, response, globalSessionId, accountId,
            tenantId);
        onlineUserLogout(attributes);

        Account currentCenter =
            LoginAccountFactory.createInstanceByCustom(accountId, request).getAccount();
        String plugin = currentCenter.getSsoPlugin();
        // SSO logout runs for accounts with a third-party source and a plugin, except when login
        // under SSO is supported and the SSO cache entry for this session and account exists.
        if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())
            && StringUtils.isNotEmpty(plugin)) {
            boolean needExe = true;
            if (LoginUtils.isSupportLoginUnderSSO(currentCenter)) {
                String cacheValue = CacheLoginData.getAttribute("",
                    LoginUtils.getSSOSupportCachkey(globalSessionId, currentCenter.getAccountId()));
                if (StringUtils.isNotEmpty(cacheValue)) {
                    needExe = false;
                }
            }
            if (needExe) {
                // The plugin name is a bean name; the plugin builds its ERP callback and starts
                // the third-party logout.
                ThirdSSOAuthHandler sso = (ThirdSSOAuthHandler)BeanUtils.getBean(plugin);
                String site = sso.getERPCallback(request, tenantId, currentCenter.getAccountId());
                sso.callTrdSSOLogin(request, response, site);
                return true;
            }
        }
        return false;
    }

    private void onlineUserLogout(Map<String, String> attributes) {

        // Online-user logout failures are logged and do not stop the logout.
        try {
            OnlineUserUtil.logout(attributes);
        } catch (Exception e) {
            logger.error("onlineUser===>" + e.getMessage());
        }
    }

    /**
     * 如果是独立登录
     * 
     * @return true/false
     */
    private boolean isStandLone() {
        return LoginType.STANDALONE == this.initloginType;
    }

    @Override
    public void init(FilterConfig paramFilterConfig) throws ServletException {
        // 初始化
        String loginType = System.getProperty("login.type");
        // Only login.type STANDALONE (any case) changes the type; a missing or other value keeps
        // YUNZHIJIA.
        if (loginType != null) {
            if ("STANDALONE".equalsIgnoreCase(loginType)) {
                this.initloginType = LoginType.STANDALONE;
            }
        }
    }

    /**
     * 判断是否移动端请求 1.移动端上url判断 2.是否有参数device=mob
     *
     * @param request
     * @return
     */
    private boolean isMobile(HttpServletRequest request) {
        String path = request.getRequestURI();
        // Mobile means the share-open endpoint with device=mob, the light-app entrance, or a
        // servlet path containing /mobile.html in any case.
        boolean isMobile = path.contains("/integration/yzjShareOpen.do") && "mob".equals(request.getParameter("device"))
            || path.contains("/qing/lappEntrance.do");
        if (Pattern.matches(".*/mobile.html.*", request.getServletPath().toLowerCase(Locale.ENGLISH))) {
            isMobile = true;
        }
        return isMobile;
    }

    private String getUnauthorizedData(HttpServletRequest request) throws IOException {
        Map<String, Object> mpErr = new HashMap<String, Object>(8);
        // Both reply shapes are filled (errorCode, status, message and success, error_code,
        // error_desc) so clients reading either set see the failure.
        mpErr.put("errorCode", "401");
        mpErr.put("status", false);
        mpErr.put("message",
            ResManager.loadKDString("未经授权的访问。 ", "LoginFilter_2", BOS_LOGIN, new Object[0]));

        mpErr.put(SUCCESS, false);
        mpErr.put(ERROR_CODE, 1);
        mpErr.put(ERROR_DESC,
            ResManager.loadKDString("未经授权的访问。 ", "LoginFilter_2", BOS_LOGIN, new Object[0]));
        return JSONUtils.toString(mpErr);
    }

    private boolean isNeedCheck(boolean isWebService, boolean bAPI, boolean needGuest, String userId) {
        // Checks apply only when the user is not -1 and the request is neither API, webservice nor
        // guest.
        return !"-1".equals(userId) && !bAPI && !isWebService && !needGuest;
    }

    /**
     * 检查nocode分享页面
     *
     * @param request
     * @return
     */
    private boolean checkNoCodeShare(HttpServletRequest request) {
        // The header is read first and the parameter only when it is empty; true means no share id
        // was sent at all.
        String noCodeShareId = request.getHeader("noCodeShareId");
        if (StringUtils.isEmpty(noCodeShareId)) {
            noCodeShareId = request.getParameter("noCodeShareId");
        }
        return StringUtils.isEmpty(noCodeShareId);
    }

    /**
     * Defaults to allowing access: both the default and the tenant setting must be non-empty and
     * not true before any check runs, and any exception also allows.
     */
    private boolean isAllowAccess(Map<String, String> sessionInfo, String path, HttpServletRequest request) {
        try {
            String allowAccessData = DefaultParameterService.getDefaultValueByKey("bos_svc_allow_token_access");
            String allowAccess =
                kd.bos.session.SystemPropertyUtils.getProptyByTenant("bos_svc_allow_token_access", RevProxyUtil.getTenantCode(request));
            if ((StringUtils.isEmpty(allowAccess) || "true".equals(allowAccess))
                && (StringUtils.isEmpty(allowAccessData) || "true".equals(allowAccessData))) {
                return true;
            } else {
                // 仅处理第三方token访问情况，非此方式的访问方式，全部默认可访问
                if (sessionInfo != null && sessionInfo.size() > 0) {
                    String client = sessionInfo.get("client");
                    // Only webservice and API client sessions are restricted; paths ending /kws/
                    // are always allowed for them.
                    if ("webservice".equals(client) || "api".equals(client)) {
                        if (path.endsWith("/kws/")) {
                            return true;
                        }
                        // 如果是第三方token 并且关闭了 bos_svc_allow_token_access，
                        // 以下入口页面及表单请求需要校验第三方应用的用户权限，其他请求默认可访问
                        if (path.endsWith("/") || path.endsWith("/index.html") || path.endsWith("/mobile.html")
                            || path.endsWith("/form/batchInvokeAction.do") || path.endsWith("/form/getConfig.do")) {
                            // Entry pages and form actions need the third-party app's user
                            // permission; without an api3rdAppId they stay allowed. For example,
                            // with the setting false, client api, /index.html and app 7, the
                            // permission check decides.
                            String api3rdAppId = sessionInfo.get("api3rdAppId");
                            String accountId = "";
                            if (sessionInfo.get(ACCOUNT_ID) != null) {
                                accountId = sessionInfo.get(ACCOUNT_ID);
                            }
                            if (StringUtils.isNotEmpty(api3rdAppId)) {
                                return AppsService.checkUserPermByAppId(
                                    AccountUtils.getCorrectAccount(accountId, RevProxyUtil.getTenantCode(request)),
                                    Long.parseLong(api3rdAppId), sessionInfo.get("userId"));
                            }
                        }
                    }
                }
                return true;
            }
        } catch (Exception e) {
            logger.info("LoginFilter#isAllowAccess", e);
            return true;
        }
    }

    /**
     * Tries the comma format first, then the map format; any exception is logged and the result is
     * whatever id had been found, normally null.
     */
    private String getSessionIdFromCode(HttpServletRequest request, HttpServletResponse response) {
        String sessionId = null;
        try {
            String code = request.getParameter(KD_AUTH_CODE);
            if (StringUtils.isEmpty(code)) {
                return null;
            }
            sessionId = getOldGuestSession(code, request);
            if (StringUtils.isNotBlank(sessionId)) {
                return sessionId;
            }

            sessionId = getGuestSession(code, request);

        } catch (Exception e) {
            logger.error(e);

        }
        return sessionId;

    }

    /**
     * The cached value is name,value,times; for phone,123,3 the request must carry phone=123, and
     * the count drops to 2 and is stored back with a 120 timeout.
     */
    private String getOldGuestSession(String code, HttpServletRequest request) {

        String value = CacheLoginData.getAttribute(KD_AUTH_CODE, code);

        if (StringUtils.isEmpty(value)) {
            return null;
        }

        // Fewer than three parts or an empty expected value rejects the code; a non-numeric count
        // throws and is logged by the caller.
        String[] values = value.split(",");
        if (values.length < 3)
            return null;

        String paramName = values[0];
        String paramValue = values[1];
        String times = values[2];
        if (StringUtils.isEmpty(paramValue)) {
            return null;
        }

        String valueInParam = request.getParameter(paramName);
        if (!paramValue.equals(valueInParam)) {
            return null;
        }

        // A count reaching zero removes the code, so a record with times 1 is used exactly once.
        Integer allowUseTimes = Integer.parseInt(times);
        allowUseTimes -= 1;

        if (allowUseTimes <= 0) {
            CacheLoginData.remove(KD_AUTH_CODE, code);
        } else {
            CacheLoginData.setAttribute(KD_AUTH_CODE, code,
                new StringBuilder().append(paramName).append(",").append(paramValue).append(",").append(allowUseTimes)
                    .toString(),
                120);
        }

        String guestSessionId = "";
        RequestContext context = RequestContext.get();
        // The returned id is a guest session, shared per account through the cache for 600 or
        // created fresh when no account is known.
        if (context == null || kd.bos.util.StringUtils.isEmpty(context.getAccountId())) {
            guestSessionId = GuestUtiils.getGuestUserSessionId();
        } else {
            String accountId = context.getAccountId();
            guestSessionId = (String) CacheLoginData.getAttribute("kdedcbaget" + "GuestSessionId", accountId);
            if (kd.bos.util.StringUtils.isEmpty(guestSessionId)) {
                guestSessionId = GuestUtiils.getGuestUserSessionId();
                CacheLoginData.setAttribute("kdedcbaget" + "GuestSessionId", accountId, guestSessionId, 600);
            }
        }

        return guestSessionId;
    }

    /**
     * Same rules as the comma format, but read from a map record whose lifetime can follow an
     * expiry timestamp.
     */
    private String getGuestSession(String code, HttpServletRequest request) throws UnsupportedEncodingException {
        Map<String, String> map = CacheLoginData.getAttributes(KD_AUTH_CODE_MAP, code);
        if (MapUtils.isEmpty(map)) {
            return null;
        }

        String paramName = map.get("paramName");
        String paramValue = map.get("paramValue");
        String times = map.get("allowUseTimes");
        String requestParamValue = request.getParameter(paramName);
        if (StringUtils.isEmpty(paramValue)) {
            return null;
        }
        if (!paramValue.equals(requestParamValue)) {
            // The URL-decoded value is also accepted, so a stored a+b matches a request value of a
            // b.
            if (!URLDecoder.decode(paramValue, "UTF-8").equals(requestParamValue)) {// URL解码 +转空格
                return null;
            }
        }

        Integer allowUseTimes = Integer.parseInt(times);
        allowUseTimes -= 1;

        if (allowUseTimes <= 0) {
            CacheLoginData.remove(KD_AUTH_CODE_MAP, code);
        } else {
            int expireTime = 120;
            String expireTimeStamp = map.get("expireTimeStamp");
            if (StringUtils.isNotBlank(expireTimeStamp)) {
                // The remaining time decides the new lifetime in seconds: 45500 ms left gives 45;
                // 1000 ms or less keeps the default 120.
                long remainingMillis = Long.parseLong(expireTimeStamp) - System.currentTimeMillis();
                if (remainingMillis > 1000) {
                    expireTime = (int)(remainingMillis / 1000);
                }
            }
            map.put("allowUseTimes", allowUseTimes + "");
            if (expireTime > 0) {
                CacheLoginData.setAttributes(KD_AUTH_CODE_MAP, code, map, expireTime);
            }
        }

        String guestSessionId = "";
        // The guest session comes from the same per-account cache rule as getOldGuestSession.
        RequestContext context = RequestContext.get();
        if (context == null || kd.bos.util.StringUtils.isEmpty(context.getAccountId())) {
            guestSessionId = GuestUtiils.getGuestUserSessionId();
        } else {
            String accountId = context.getAccountId();
            guestSessionId = (String) CacheLoginData.getAttribute("kdedcbaget" + "GuestSessionId", accountId);
            if (kd.bos.util.StringUtils.isEmpty(guestSessionId)) {
                guestSessionId = GuestUtiils.getGuestUserSessionId();
                CacheLoginData.setAttribute("kdedcbaget" + "GuestSessionId", accountId, guestSessionId, 600);
            }
        }

        return guestSessionId;
    }

}
