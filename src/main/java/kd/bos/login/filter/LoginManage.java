/*
 * Decides how the login filter answers a request that has no valid session, and tears a session
 * down on logout. authFailProcess is the entry point. It first handles a QR-scan ticket, then
 * picks an error body by request kind (JSON for ajax or API, a SOAP fault for web service), then
 * light-app login, then passes login pages through the filter chain, and otherwise tries an SSO
 * redirect before a static login page chosen by device and login type. A separate path turns a
 * posted public-account JSON body into a new session and redirects with that body re-attached.
 * removeSessionId logs the logout, clears cached user, SMS and session-list entries, then removes
 * the server session.
 */
package kd.bos.login.filter;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.services.sessionmanager.SessionManagerListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.service.apps.ThirdAppsService;
import kd.bos.login.service.apps.impl.ThirdAppsServiceImpl;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.service.session.impl.SessionServiceImpl;
import kd.bos.login.sso.ISSOLogin;
import kd.bos.login.sso.SSOAuth;
import kd.bos.login.sso.SSOErrorCode;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.util.cache.CacheLoginUtils;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.utils.account.LoginAccount;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.login.yunzhijia.LightAppLogin;
import kd.bos.login.yunzhijia.lightapp.impl.YunzhijiaLightAppLoginImpl;
import kd.bos.login.yzjprivate.lightapp.impl.YzjpcdLightAppLoginImpl;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

public class LoginManage {
    private static Log logger = LogFactory.getLog(LoginManage.class);
    /**
     * The only per-instance state; used solely by authFailProcess when the handler result's
     * redirect params equal "thirdApp".
     */
    private final ThirdAppsService thirdAppsService = new ThirdAppsServiceImpl();

    /**
     * Ajax requests, flagged by "x-requested-with: XMLHttpRequest" or "ajax: true", get the fixed
     * index page as the return target instead of the current URL. The target is appended to the
     * login.do query without URL-encoding, so context path "/ierp" gives
     * "/ierp/auth/login.do?redirect=/ierp/index.html".
     */
    public void redirectToStandaloneLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String redirectMe = null;
        String requestType = request.getHeader("x-requested-with");
        String isAjax = request.getHeader("ajax");
        if ("XMLHttpRequest".equals(requestType) || "true".equals(isAjax)) {
            redirectMe = "/ierp/index.html";
        } else
            redirectMe = URLUtils.buildRedirectUrl(request);

        // Per the servlet API, encodeRedirectURL may add the session id to the URL when the
        // session is not tracked by cookie.
        redirectMe = response.encodeRedirectURL(response.encodeRedirectURL(redirectMe));

        String contextPath = request.getContextPath();

        String redirectTo = contextPath + "/auth/login.do?redirect=" + redirectMe;

        HttpUtils.sendRedirect(request, response, redirectTo);
    }

    /**
     * 是否启用云之家应用
     */
    public static boolean enableYzjApps(String tenantId) {

        // The property is read per tenant; only the exact lowercase value "true" enables the apps,
        // so null, "TRUE" or any other value yields false.
        String enableYzjApps = SystemPropertyUtils.getProptyByTenant("enable_yzj_apps", tenantId);
        if ("true".equals(enableYzjApps)) {
            return true;
        }
        return false;
    }

    public void loginByLightAppId(HttpServletRequest request, HttpServletResponse response, String appId, String ticket) {
        LightAppLogin login;
        LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty());
        Account currentCenter = loginAccount.getAccount();
        // Resolves the account from the request, and chooses the private-cloud light-app
        // implementation only when the account's source types include that account type. Otherwise
        // the default implementation gets the same tenant id, appId and ticket.
        if (LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(), currentCenter.getAllSourceTypes())) {
            login = new YzjpcdLightAppLoginImpl();
        } else {
            login = new YunzhijiaLightAppLoginImpl();
        }

        login.lightAppLogin(request, response, loginAccount.getTenantId(), appId, ticket);
    }

    /**
     * @param servletResponse
     * @throws IOException
     * @Description 失败的ajax请求处理
     */
    public void outputAjaxTimeoutError(ServletResponse servletResponse) throws IOException {
        Map<String, Object> mpErr = new HashMap<>();
        mpErr.put("success", false);
        // Code 100 marks a lost session cache on ajax calls. The API variant below uses code 1, so
        // clients can tell the two cases apart.
        mpErr.put("error_code", 100);
        mpErr.put("error_desc", ResManager.loadKDString("会话缓存丢失，请重新登录。", "LoginFilter_13", "bos-login", new Object[0]));
        String sLoginJson = JSONUtils.toString(mpErr);
        ActionUtil.writeResponseJson(servletResponse, sLoginJson);
    }

    /**
     * @param servletResponse
     * @throws IOException
     * @Description API请求处理
     */
    public void outputAPITimeoutErroror(ServletResponse servletResponse) throws IOException {
        Map<String, Object> mpErr = new HashMap<>();
        mpErr.put("success", false);
        mpErr.put("error_code", 1);
        mpErr.put("error_desc", ResManager.loadKDString("会话已失效，请重新登录。", "LoginFilter_4", "bos-login", new Object[0]));
        String sLoginJson = JSONUtils.toString(mpErr);
        ActionUtil.writeResponseJson(servletResponse, sLoginJson);
    }

    /**
     * @param servletResponse
     * @throws IOException
     * @Description WebService请求处理
     */
    public void outputWebServiceSessionErroror(ServletResponse servletResponse) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The template holds exactly one %s and no other percent sign, so String.format only
        // inserts the localized message into faultstring.
        sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        sb.append("    <soap:Body>");
        sb.append("        <soap:Fault>");
        sb.append("            <faultcode>soap:Server</faultcode>");
        sb.append("            <faultstring>%s</faultstring>");
        sb.append("        </soap:Fault>");
        sb.append("    </soap:Body>");
        sb.append("</soap:Envelope>");
        ActionUtil.writeResponseXml(servletResponse, String.format(sb.toString(),
                ResManager.loadKDString("webService没有访问权限，请重新登录。", "LoginFilter_20", "bos-login", new Object[0])));
    }

    /**
     * @param request
     * @param response
     * @throws IOException
     * @Description 云之家公共号跳转
     */
    public void doYunzhijiaPubacc(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            Lang lang = LoginLangUtils.getLoginLanguage(request);
            // The JSON may arrive as the request body or as the redirectParamsAtBody parameter.
            // That parameter is what this method itself appends on its redirect below, so a
            // request redirected from here is read from the parameter again.
            String requestBody = LoginUtils.getRequestBody(request);
            if (requestBody == null || requestBody.isEmpty()) {
                requestBody = request.getParameter("redirectParamsAtBody");
                if (requestBody == null || requestBody.isEmpty()) {
                    String errorMsg = ResManager.loadKDString("参数异常，requestBody为null.requestBody必须是json字符串", "LoginFilter_15",
                            "bos-login", new Object[0]);
                    logger.debug(errorMsg);
                    Map<String, Object> errorResult = new HashMap<>();
                    errorResult.put("msg", errorMsg);
                    errorResult.put("success", false);
                    writeJsonResponse(response, JSONUtils.toString(errorResult));
                    return;
                }
            }
            // An empty or unparseable map throws a RuntimeException, which the generic catch at
            // the end turns into a code "1" JSON reply.
            Map<String, Object> bodyMap = JSONUtils.cast(requestBody, HashMap.class);
            if (bodyMap == null || bodyMap.isEmpty()) {
                throw new RuntimeException(ResManager.loadKDString("云之家公共号json解析异常。", "LoginFilter_16", "bos-login", new Object[0]));
            }
            Object eidValue = bodyMap.get("Eid");
            Object userNameValue = bodyMap.get("FromUserName");

            // Both Eid and FromUserName are required. If either is missing, the reply carries
            // toLogin=true instead of an error code, so the client can start a login.
            if (eidValue == null || userNameValue == null) {
                String errorMsg = ResManager.loadKDString("请登录。", "LoginFilter_17", "bos-login", new Object[0]);
                logger.info("AI robot还没登录");
                Map<String, Object> errorResult = new HashMap<>();
                errorResult.put("msg", errorMsg);
                errorResult.put("toLogin", true);
                errorResult.put("success", false);
                writeJsonResponse(response, JSONUtils.toString(errorResult));
                return;
            }
            String eid = eidValue.toString();
            String userOpenID = bodyMap.get("FromUserName").toString();

            Account currentCenter = LoginAccountFactory.createInstanceByEid(eid).getAccount();
            // When no account matches the eid, the method returns without writing anything to the
            // response.
            if (currentCenter == null) {
                return;
            }
            Map<String, String> mpUser = LoginUserService.getErpUserInfo(currentCenter, userOpenID, lang.name());
            // The user lookup reports success as the string "1", compared case-insensitively; any
            // other value, including a missing key, shows the not-synchronized alert.
            if ("1".equalsIgnoreCase(mpUser.get("success"))) {
                LoginClientEnum loginClientType = AgentUtil.getLoginClientEnumType(request);
                SessionUtils.createNewSession(request, response, currentCenter, lang, NetAddressUtils.getRemoteHost(request), mpUser, loginClientType);
                try {
                    String redirectMe = URLUtils.buildRedirectUrl(request);
                    if (!redirectMe.contains("?")) {
                        redirectMe += "?";
                    }
                    redirectMe = response.encodeRedirectURL(response.encodeRedirectURL(redirectMe));
                    // The raw body is URL-encoded as UTF-8 and appended after encodeRedirectURL
                    // has run, so the session encoding does not see it.
                    redirectMe = redirectMe + "&redirectParamsAtBody=" + URLEncoder.encode(requestBody, "utf-8");
                    response.sendRedirect(redirectMe);
                } catch (IOException e) {
                    logger.debug("公共号上下文生成失败。");
                }
            } else {
                String sMsg = ResManager.loadKDString("账号未同步，请联系管理员进行账号同步。", "LoginFilter_18", "bos-login", new Object[0]);
                HttpUtils.webAlert(response, sMsg);
                logger.info("公共号上下文生成成功，但是用户没有被同步。");
            }
        } catch (KDException ex) {
            // KDExceptions reply with their own numeric error code and message; every other
            // exception falls through to a generic code "1" reply that embeds the exception
            // message.
            ErrorCode code = ex.getErrorCode();
            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(response, resp);
        } catch (Exception e) {
            logger.error(e);
            String resp = LoginUtils.getLoginResponse("1",
                    ResManager.loadKDString("系统错误，请联系系统管理员。%s", "LoginFilter_19", "bos-login", new Object[]{e.getMessage()}));
            ActionUtil.writeResponseJson(response, resp);
        }
    }

    /**
     * Tolerates a null response or writer. The content type is set before getWriter, because per
     * the servlet API the charset must be set before the writer is obtained to take effect.
     */
    private void writeJsonResponse(HttpServletResponse response, String jsonString) throws IOException {
        if (response != null) {
            response.setContentType("application/json;charset=UTF-8");
            PrintWriter pw = response.getWriter();
            if (pw != null) {
                pw.write(jsonString);
                pw.flush();
            }
        }
    }

    /**
     * @param request
     * @param response
     * @throws IOException
     * @Description 默认显示AI登录页面
     */
    public void showLoginPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Delegates with an empty redirect URL, so SSO is attempted without an explicit return
        // target.
        showLoginPage(request, response, "");
    }

    /**
     * @param request
     * @param response
     * @param redirectUrl
     * @throws IOException
     * @Description 第三方应用支持多账号跳转登录页面
     */
    public void showThirdAppLoginPage(HttpServletRequest request, HttpServletResponse response, String redirectUrl) throws IOException {
        // Unlike showLoginPage, the fallback when SSO is unavailable goes straight to the caller's
        // redirectUrl instead of the standard login page.
        if (redirectForSso(request, response, redirectUrl)) {
            return;
        }

        //SSO跳转不可用时，直接跳转到指定页面
        response.sendRedirect(redirectUrl);
    }

    /**
     * @param request
     * @param response
     * @param redirectUrl
     * @throws IOException
     * @Description 先尝试SSO的REDIRCT跳转，失败时尝试跳转到AI登录页面，当时时第三方应用，必须传入 %redirectUrl%
     */
    public void showLoginPage(HttpServletRequest request, HttpServletResponse response, String redirectUrl) throws IOException {
        if (redirectForSso(request, response, redirectUrl)) {
            return;
        }

        redirectToStandardLogin(request, response);
    }

    /**
     * Returns true once callSSOLogin completes without throwing, meaning SSO has handled the
     * response. A KDException whose code matches SSOErrorCode means SSO is unavailable and yields
     * false; any other KDException, or any non-KD exception, propagates to the caller.
     */
    private static boolean redirectForSso(HttpServletRequest request, HttpServletResponse response, String redirectUrl) {
        try {
            //尝试REDIRCT跳转login.do，如果跳转失败，跳转AI登录页面
            ISSOLogin ssoIntel = new SSOAuth(request, response);
            ssoIntel.callSSOLogin(redirectUrl);
            return true;
        } catch (KDException e) {
            if (SSOErrorCode.match(e.getErrorCode())) {
                return false;//sso跳转失败
            }
            throw e;
        }
    }

    /**
     * @param request
     * @param response
     * @throws IOException
     * @Description 标准登录
     */
    public void redirectToStandardLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String reRedirectUrl = getRedirectUrl(request);
        redirectToYZJLogin(request, response, reRedirectUrl);
    }

    /**
     * @param request
     * @return
     * @Description 构造登录后回跳的地址
     */
    private String getRedirectUrl(HttpServletRequest request) {
        // Yields "" for a null request. The query string is kept only when SecurityUtils.checkXss
        // reports no problem.
        String returnValue = "";
        if (request != null) {
            String olUrl = request.getRequestURI();
            //查询串通过XSS校验时才拼接
            if (StringUtils.isNotBlank(request.getQueryString()) && !SecurityUtils.checkXss(request.getQueryString())) {
                olUrl += "?" + request.getQueryString();
            }
            // replace removes every occurrence of contextPath + "/", not just the leading one.
            // With context "/ierp", URI "/ierp/form/a.html" and query "x=1", the relative part is
            // "form/a.html?x=1", which is then prefixed with the reverse-proxy-aware context path.
            String newUrl = olUrl.replace(request.getContextPath() + "/", "");
            returnValue = RevProxyUtil.getURLContextPath(request) + newUrl;
        }
        return returnValue;
    }

    /**
     * @param request
     * @param response
     * @param reRedirectUrl
     * @Description 跳转到登录页面
     * @throws IOException
     */

    public void redirectToYZJLogin(HttpServletRequest request, HttpServletResponse response, String reRedirectUrl) throws IOException {
        String mainWebSite = RevProxyUtil.getURLContextPath(request);
        String path = request.getRequestURI();
        // Counts as mobile when the request is the share-open endpoint with device=mob, or the
        // lapp entrance endpoint. A servlet path containing "/mobile.html", compared in lowercase,
        // also selects the mobile login page.
        boolean isMobile = (path.contains("/integration/yzjShareOpen.do") && "mob".equals(request.getParameter("device")))
                || path.contains("/qing/lappEntrance.do");
        if (java.util.regex.Pattern.matches(".*/mobile.html.*", request.getServletPath().toLowerCase(Locale.ENGLISH))
                || isMobile) {
            String redirectUrl = String.format("%slogin-mobile.html?redirect=%s", mainWebSite,
                    URLEncoder.encode(reRedirectUrl));
            response.sendRedirect(redirectUrl);
            return;
        }
        String redirectUrl = "index.html";
        String newUrl = URLEncoder.encode(reRedirectUrl);
        String loginType = request.getParameter("aiLoginType");

        // aiLoginType is matched case-insensitively to choose the face, voice or account page. Any
        // other value, or none, gets login.html, or login-mc.html when LoginUtils.isMCSystem() is
        // true.
        if ("face".equalsIgnoreCase(loginType)) {
            redirectUrl = String.format("%slogin-face.html?redirect=%s", mainWebSite, newUrl);
        } else if ("voice".equalsIgnoreCase(loginType)) {
            redirectUrl = String.format("%slogin-voice.html?redirect=%s", mainWebSite, newUrl);
        } else if ("account".equalsIgnoreCase(loginType)) {
            redirectUrl = String.format("%slogin-account.html?redirect=%s", mainWebSite, newUrl);
        } else {
            redirectUrl = String.format("%slogin.html?redirect=%s", mainWebSite, newUrl);
            if (LoginUtils.isMCSystem()) {
                redirectUrl = String.format("%slogin-mc.html?redirect=%s", mainWebSite, newUrl);
            }
        }
        response.sendRedirect(redirectUrl);
    }

    /**
     * Returns the account id read from the session info when the session is found, otherwise the
     * accountId argument unchanged. Any exception is logged and swallowed, so the remaining
     * cleanup steps are skipped, but the method still returns.
     */
    public String removeSessionId(HttpServletRequest request, HttpServletResponse response, String globalSessionId, String accountId, String tenantId) {
        try {
            // A blank session id skips all cleanup and only calls SessionManager.copySession with
            // an empty id.
            if (StringUtils.isNotBlank(globalSessionId)) {
                SessionInfo si = LoginUtils.getSessinInfoBySessionId(globalSessionId);
                if (StringUtils.isNotEmpty(si.getLanguage())) {
                    LoginLangUtils.setLang(LoginLangUtils.getLang(si.getLanguage()));
                }
                LoginClientEnum client = LoginClientEnum.getLoginClientByValue(si.getClient());
                // The cached user entry for this session is cleared before the logout log entry is
                // written and the session is destroyed.
                removeCacheValue(globalSessionId);
                if (si != null) {
                    accountId = si.getAccountId();
                    Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountId, tenantId).getAccount();
                    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
                    // The app type is read from the session's own stored attributes, so the logout
                    // log carries the same app type, client and IP as the session.
                    String apptype = sessionDAO.getAttribute("apptype");
                    SessionParams params = new SessionParams();
                    params.setAppType(apptype);
                    params.setClientEnum(client);
                    params.setIP(si.getLoginIP());
                    LoginLogUtils.addLog(currentCenter, LoginLogUtils.initLoginLogInfo(si, params, "logout"));
                    // A request context is built from this session before
                    // SessionManagerListener.destory is called for it.
                    RequestContextCreator.createForOnlySesssion(globalSessionId, si, null);
                    SessionManagerListener.destory(globalSessionId);

                    smsCacheRemove(currentCenter, si, request);
                }
                // The HTTP-level session is removed only after the listener and SMS cleanup. The
                // per-user session list entry is dropped last.
                SessionManager.removeSession(request, response, globalSessionId);

                removeSessionKey(si.getUserId(), si.getTenantId(), si.getAccountId(), globalSessionId);
            } else {
                SessionManager.copySession(request, response, "");
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return accountId;
    }

    private static void removeCacheValue(String globalSessionId) {

        CacheLoginData.remove("user_id", globalSessionId);
    }

    /**
     * The SMS throttling keys are built from the account id and the user's phone. Account "A1"
     * with phone "P" clears "A1Plimit" and "A1P" in the smsLogin cache. Failures are only logged,
     * so logout continues.
     */
    private void smsCacheRemove(Account currentCenter, SessionInfo si, HttpServletRequest request) {
        try {
            Map<String, String> info = LoginUserService.getErpUserInfoByUserId(currentCenter, si.getUserId(),
                    LoginLangUtils.getLoginLanguage(request).name());
            String limitKey = currentCenter.getAccountId() + info.get("fphone") + "limit";
            CacheLoginData.remove("smsLogin", limitKey);
            CacheLoginData.remove("smsLogin", currentCenter.getAccountId() + info.get("fphone"));
        } catch (Exception e) {
            logger.error(e);
        }

    }

    /**
     * 移除session
     */
    private void removeSessionKey(String userId, String tenantId, String accountId, String sessionId) {
        try {
            // The per-user cache list holds JSON entries, each with a sessionId. Only the first
            // entry whose sessionId matches is removed by index; later duplicates remain, and
            // entries without a sessionId never match.
            String cacheKey = SessionServiceImpl.getCacheKeyByClient(userId, tenantId, accountId);
            String[] list = CacheLoginUtils.getList(cacheKey);
            for (int i = 0; i < list.length; i++) {
                String userInfo = list[i];
                Map<String, String> entry = JSONUtils.cast(userInfo, Map.class);
                String storedSessionId = entry.get("sessionId");
                if (sessionId.equals(storedSessionId)) {
                    CacheLoginUtils.removeListObject(cacheKey, i);
                    return;
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * @param request
     * @param response
     * @param context
     * @param handlerResult
     * @Description 认证失败-处理
     */
    public void authFailProcess(HttpServletRequest request, HttpServletResponse response, LoginHandlerContext context, LoginHandlerResult handlerResult) throws IOException, ServletException {
        String token = request.getParameter("token");
        // 如果是用于扫码登录，则缓存ticket信息
        if (yzjScanFail(request, context, token)) {
            return;
        }
        if (context.isAjax()) {
            outputAjaxTimeoutError(response);
            return;
        }
        if (context.isAPI()) {
            outputAPITimeoutErroror(response);
            return;
        }
        if (context.isWebService()) {
            outputWebServiceSessionErroror(response);
            return;
        }

        // Light-app login is used only when both the appId and the cloud ticket are present and
        // the tenant has not enabled the apps property.
        if (StringUtils.isNotBlank(context.getAppId()) && StringUtils.isNotBlank(context.getCloudTicket())
                && !enableYzjApps(context.getTenantId())) {
            // 轻应用
            loginByLightAppId(request, response, context.getAppId(), context.getCloudTicket());
            return;
        }

        // Login pages and the chat callback continue down the filter chain without a session, so
        // they are served instead of redirecting back to the login page. The regex is matched
        // against the whole lowercased URI without its query, so "/ierp/login-mobile.html" passes.
        if (java.util.regex.Pattern.matches(".*/login.*.html", context.getRequestURI().toLowerCase(Locale.ENGLISH))) {
            context.doFilter();
            return;
        }
        if (context.getRequestURI().contains("yzjChatCallbackAction.do")) {
            context.doFilter();
            return;
        }
        // A handler result tagged "thirdApp" is handed to the third-app service; all remaining
        // cases fall back to the SSO-or-login-page flow.
        if ("thirdApp".equals(handlerResult.getRedirectParams())) {
            thirdAppsService.toSendLogin(request, response);
            return;
        }
        showLoginPage(request, response);
    }

    /**
     * Requires both a non-blank token and a cloud ticket. It stores the ticket and the index page
     * URL under a cache type derived from the token, then returns true. authFailProcess then stops
     * without writing any response body.
     */
    @Deprecated
    private boolean yzjScanFail(HttpServletRequest request, LoginHandlerContext context, String token) {
        // 如果是用于扫码登录，则缓存ticket信息
        if (StringUtils.isNotBlank(token) && StringUtils.isNotBlank(context.getCloudTicket())) {
            Map<String, String> mpQR = new HashMap<>();
            mpQR.put("ticket", context.getCloudTicket());
            mpQR.put("URL", String.format("%sindex.html", RevProxyUtil.getURLContextPath(request)));
            String cacheType = CacheLoginData.getType4YzjQR(token);
            CacheLoginData.setAttributes(cacheType, mpQR);
            return true;
        }
        return false;
    }

}
