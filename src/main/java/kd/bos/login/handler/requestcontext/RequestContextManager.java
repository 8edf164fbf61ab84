/*
 * Builds the request context for the login filter and then decides what the response is. For a
 * logged-in session, createRequestContext asks convertToSessionInfo for a checked SessionInfo.
 * That method checks that the session has a tenant and user, that its tenant matches the request,
 * then CSRF and IP, then the app permission. When a check fails and it returns empty, no context
 * is created. For guests, createGuestRequestContext builds a SessionInfo with user id "-1" instead
 * of reading a stored session. Once the context exists, one branch handles output: plugin
 * download, a redirect that drops the ticket, portal, index, nocode pages, a URL-map handler, or
 * else the rest of the filter chain.
 */
package kd.bos.login.handler.requestcontext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.LoginType;
import kd.bos.login.actions.ApiInterfaceAction;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.yunzhijia.lightapp.LingappVerifier;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

public class RequestContextManager implements IRequestContextManager {

    private static final String BOS_LOGIN = "bos-login";

    private static Log logger = LogFactory.getLog(RequestContextManager.class);

    private LoginHandlerContext context;

    public RequestContextManager(LoginHandlerContext context) {
        this.context = context;
    }

    @Override
    public void createRequestContext(String sessionId, boolean isGuest) throws Exception {
        // An empty result means the checks in convertToSessionInfo stopped the request. Some of
        // them have already written an error response, so nothing more is written here.
        Optional<SessionInfo> sessionInfo = convertToSessionInfo(sessionId, isGuest);
        if (!sessionInfo.isPresent()) {
            return;
        }
        // The context is created before any branch below, so download, portal and page output all
        // run with it in place.
        RequestContextCreator.create(context.getRequestWrapper(), sessionId, sessionInfo.get());
        // 下载插件请求单独处理
        if (context.isDownloadPlugin()) {
            ApiInterfaceAction.getDetailByPath(context.getRequestWrapper(), context.getResponseWrapper());
            return;
        }

        // A true result means hideTicket has already sent a redirect, so nothing else may write to
        // the response.
        boolean isHideTicket = hideTicket(sessionInfo.get().getAccountId());
        if (isHideTicket) {
            return;
        }

        // Portal output returns early; the index, nocode and URL-map checks below do not run.
        if (LoginUtils.isPortal(context.getRequestWrapper())) {
            LoginUtils.outputPortalString(context.getRequestWrapper(), context.getResponseWrapper());
            return;
        }
        // Each branch writes at most one response. The index page comes first, then the nocode
        // pages, matched by substring on the URI. doFilter runs only when the URL map did not
        // handle the request.
        if (LoginUtils.isIndexHTML(context.getRequestWrapper())) {
            LoginUtils.outputString(context.getResponseWrapper(), LoginUtils.getIndexHtml(context.getRequestWrapper()));
        } else if (context.getRequestURI().contains("/nocode.html") || context.getRequestURI().contains("/nocodedebug.html")) {
            LoginUtils.outputString(context.getResponseWrapper(), LoginUtils.getNoceIndexHtml(context.getRequestWrapper()));
        } else if (!LoginUtils.isHandledUrlMap(context.getRequestWrapper(), context.getResponseWrapper())) {
            context.doFilter();
        }
    }

    @Override
    public void createGuestRequestContext(String sessionId) throws Exception {
        SessionInfo si = getGuestSessionData(context.getRequestWrapper());
        // A session id that is not a guest id is swapped for the global guest session id, which
        // LoginUtils derives from the request and response.
        if (!LoginUtils.isGuestSessionId(sessionId)) {
            sessionId = LoginUtils.getGuestGloalSessionId(context.getRequestWrapper(), context.getResponseWrapper(), context.isAPI());
        }

        RequestContextCreator.create(context.getRequestWrapper(), sessionId, si);

        if (LoginUtils.isIndexHTML(context.getRequestWrapper())) {
            LoginUtils.outputString(context.getResponseWrapper(), LoginUtils.getIndexHtml(context.getRequestWrapper()));
        } else if (!LoginUtils.isHandledUrlMap(context.getRequestWrapper(), context.getResponseWrapper())) {
            context.doFilter();
        }
    }

    /**
     * Only tenant, language, account and client come from the request; the other fields are fixed
     * guest values. The client is mobile when the logintype parameter equals "mobile" ignoring
     * case, for example "Mobile". Any other value, or no parameter at all, gives web.
     */
    private SessionInfo getGuestSessionData(HttpServletRequest request) {
        SessionInfo si = new SessionInfo();
        String tenantId = RevProxyUtil.getTenantCode(request);
        si.setTenantId(tenantId);
        si.setSandboxId(null);
        si.setUserId("-1");
        si.setUserName("Guest");
        si.setUserOpenId("");
        si.setUserType("1");
        si.setYzjAppId("");
        si.setYzjAppTicket("");
        si.setLanguage(LoginLangUtils.getLoginLanguage(request).toString());
        si.setUid("-1");
        Account currentCenter =
            LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        si.setAccountId(currentCenter.getAccountId());
        String loginType = request.getParameter("logintype");
        String lType = LoginClientEnum.WEB.getDesc();
        if ("mobile".equalsIgnoreCase(loginType)) {
            lType = LoginClientEnum.MOBILE.getDesc();
        }
        si.setClient(lType);
        si.setLoginOrg("0");
        return si;
    }

    /**
     * 校验会话合法性
     */
    private Optional<SessionInfo> convertToSessionInfo(String sessionId, boolean isGuest) throws Exception {
        // The checks run in a fixed order: session validity, mobile app sync, operation type,
        // security, then app permission. The first one that fails returns empty.
        SessionInfo sessionInfo = SessionUtils.getSessinInfoBySessionId(sessionId);

        boolean valid = checkSessionValid(sessionInfo);
        if (!valid) {
            return Optional.empty();
        }

        // On a mobile login, a non-null app id or cloud ticket that differs from the session's
        // value is written both to the session store and to this object, so the two stay in step.
        if (LoginType.MOBILE == context.getLoginType()) {
            if (context.getAppId() != null && !context.getAppId().equals(sessionInfo.getYzjAppId())) {
                SessionManager.editSessionValue(sessionId, "yzjAppId", context.getAppId());
                sessionInfo.setYzjAppId(context.getAppId());
            }
            if (context.getCloudTicket() != null
                && !context.getCloudTicket().equals(sessionInfo.getYzjAppTicket())) {
                SessionManager.editSessionValue(sessionId, "yzjAppTicket", context.getCloudTicket());
                sessionInfo.setYzjAppTicket(context.getCloudTicket());
            }
        }

        // "MA" is set only on this in-memory object, not written back to the session store.
        if (LoginUtils.isNeedAddOperation(context.getRequestWrapper())) {
            sessionInfo.setOperationType("MA");
        }

        boolean security =
            checkSecurity(isGuest, sessionInfo.getUserId(), sessionInfo.getKdCsrfToken(), sessionInfo.getLoginIP());
        if (!security) {
            return Optional.empty();
        }

        if (!checkAppPermission(sessionInfo)) {
            return Optional.empty();
        }

        return Optional.of(sessionInfo);
    }

    /**
     * Returns false only when all three hold: appNumber is not blank, the tenant property
     * login_app_number_enable equals "true" ignoring case, and LingappVerifier.verifyAll returns
     * true. Because of short-circuiting, verifyAll runs only when the first two hold.
     */
    private boolean checkAppPermission(SessionInfo sessionInfo) {
        String appNumber = context.getRequestWrapper().getParameter("appNumber");
        if (StringUtils.isNotBlank(appNumber) && "true".equalsIgnoreCase(SystemPropertyUtils
            .getProptyByTenant("login_app_number_enable", sessionInfo.getTenantId()))
            && LingappVerifier.verifyAll(context.getRequestWrapper(),
            context.getResponseWrapper(), sessionInfo.getYzjAppId(), sessionInfo.getYzjAppTicket(),
            sessionInfo.getAccountId(), sessionInfo.getSandboxId(), sessionInfo.getUserOpenId())) {
            return false;
        }
        return true;
    }

    /**
     * A missing tenant or user id returns false. The error it writes depends on the request kind:
     * JSON with code 100 for ajax, JSON with code 1 for API, a SOAP fault for web service, and no
     * output otherwise. A tenant that differs from the request's tenant code throws instead,
     * compared ignoring case, so "ABC" matches "abc".
     */
    private boolean checkSessionValid(SessionInfo sessionInfo) throws Exception {
        if ((sessionInfo.getTenantId() == null)
            || (sessionInfo.getUserId() == null)) {
            // invalid session if user info empty.
            if (context.isAjax()) {
                outputAjaxSessionError(context.getResponseWrapper());
            } else if (context.isAPI()) {
                outputAPISessionErroror(context.getResponseWrapper());
            } else if (context.isWebService()) {
                outputWebServiceSessionErroror(context.getResponseWrapper());
            }
            return false;
        } else {
            // valid session if user info exists.
            String reqTenantNo = RevProxyUtil.getTenantCode(context.getRequestWrapper());
            if (!reqTenantNo.equalsIgnoreCase(sessionInfo.getTenantId())) {
                throw new Exception(ResManager.loadKDString("非法访问，CSRF攻击。", "LoginFilter_21", BOS_LOGIN));
            }
        }
        return true;
    }

    /**
     * Writes JSON of the form {"success":false,"error_code":100,"error_desc":<localized text>}.
     */
    private void outputAjaxSessionError(ServletResponse servletResponse) throws IOException {
        Map<String, Object> mpErr = new HashMap<>();
        mpErr.put("success", false);
        mpErr.put("error_code", 100);
        mpErr.put("error_desc", ResManager.loadKDString("Ajax session错误，请联系系统管理员。 ", "LoginFilter_14", BOS_LOGIN));
        String sLoginJson = JSONUtils.toString(mpErr);

        ActionUtil.writeResponseJson(servletResponse, sLoginJson);
    }

    private void outputAPISessionErroror(ServletResponse servletResponse) throws IOException {
        Map<String, Object> mpErr = new HashMap<>();
        mpErr.put("success", false);
        mpErr.put("error_code", 1);
        mpErr.put("error_desc", ResManager.loadKDString("session数据不正确，请联系系统管理员。 ", "LoginFilter_5", BOS_LOGIN));
        String sLoginJson = JSONUtils.toString(mpErr);

        ActionUtil.writeResponseJson(servletResponse, sLoginJson);
    }

    /**
     * The localized message is inserted at the %s placeholder of the fault string by
     * String.format.
     */
    private void outputWebServiceSessionErroror(ServletResponse servletResponse) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        sb.append("    <soap:Body>");
        sb.append("        <soap:Fault>");
        sb.append("            <faultcode>soap:Server</faultcode>");
        sb.append("            <faultstring>%s</faultstring>");
        sb.append("        </soap:Fault>");
        sb.append("    </soap:Body>");
        sb.append("</soap:Envelope>");

        ActionUtil.writeResponseXml(servletResponse,
            String.format(sb.toString(), ResManager.loadKDString("webService没有访问权限，请重新登录。", "LoginFilter_20", BOS_LOGIN)));
    }

    /**
     * The CSRF token is checked before the login IP. Both checks are skipped when isNeedCheck is
     * false, and either failure is reported through SecurityUtils.checkCsrf with its own message.
     */
    private boolean checkSecurity(boolean isGuest, String userId, String csrfToken, String loginIP)
        throws IOException {
        boolean needCheck =
            isNeedCheck(context.isWebService(), context.isAPI(), isGuest, userId);

        if ((needCheck) && (!LoginUtils.chekCSRF(context.getRequestWrapper(), csrfToken))) {
            SecurityUtils.checkCsrf(context.getRequestWrapper(), context.getResponseWrapper(),
                ResManager.loadKDString("系统检测到CSRF攻击，请重新登录系统。", "LoginFilter_31", BOS_LOGIN));
            return false;
        }

        // WebService 请求不做IP检查
        if ((needCheck) && (!context.isWebService())
            && (!LoginUtils.chekIP(context.getRequestWrapper(), loginIP))) {
            SecurityUtils.checkCsrf(context.getRequestWrapper(), context.getResponseWrapper(),
                ResManager.loadKDString("系统检测到您的IP地址已发生变化，请重新登录系统。", "LoginFilter_30", BOS_LOGIN));
            return false;
        }
        return true;
    }

    /**
     * True only for a non-guest, non-API, non-web-service request whose user id is not "-1".
     */
    private boolean isNeedCheck(boolean isWebService, boolean bAPI, boolean needGuest, String userId) {
        return (!"-1".equals(userId)) && (!bAPI) && (!isWebService) && (!needGuest);
    }

    /**
     * Returns true only when three things hold: the ticket parameter is not blank, CacheLoginData
     * holds a value for the account and ticket, and the path contains mobile.html, index.html or
     * integration/yzjShareOpen.do. It then redirects to that same page with the ticket taken out
     * of the query. For example, query "ticket=abc&x=1" with ticket "abc" becomes "&x=1", so the
     * target is the context path plus "index.html?&x=1".
     */
    private boolean hideTicket(String accountId) {
        String ticket = context.getRequestWrapper().getParameter("ticket");
        if (StringUtils.isBlank(ticket)) {
            return false;
        }

        boolean isHideTicket = false;
        try {
            String queryS = context.getRequestWrapper().getQueryString();
            String path = context.getRequestURI();
            String ticketCache = CacheLoginData.getAttribute(accountId, ticket);
            if (StringUtils.isBlank(ticketCache)) {
                return false;
            }
            // 只对以下页面去掉ticket后重定向
            isHideTicket = true;
            // The ticket value is removed wherever it appears in the query string, not only after
            // "ticket=".
            queryS = queryS.replace("ticket=", "").replace(ticket, "");
            StringBuilder builder =
                new StringBuilder(RevProxyUtil.getURLContextPath(context.getRequestWrapper()));
            if (path.contains("/mobile.html")) {
                builder.append("mobile.html");
            } else if (path.contains("/index.html")) {
                builder.append("index.html");
            } else if (path.contains("/integration/yzjShareOpen.do")) {
                builder.append("integration/yzjShareOpen.do");
            } else {
                isHideTicket = false;
            }
            if (isHideTicket) {
                builder.append("?").append(queryS);
                context.getResponseWrapper().sendRedirect(builder.toString());
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
        return isHideTicket;
    }

}
