/*
 * Holds the per-request state that every login handler reads: the servlet request, response and
 * filter chain, the tenant, a one-time parse of the request, and the client cookie and access
 * token with their validity. init must run before any getter is used, and its steps depend on each
 * other in order. The request parameters are parsed first, because the token taken from parameters
 * can set the API flag. The header lookup runs only for API requests, and the token is verified
 * after both lookups. The guest flag is computed last from the session state that the earlier
 * steps produced. doFilter passes the request to the next servlet filter.
 */
package kd.bos.login.handler;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.login.LoginType;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionManager;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Description:登陆Handler上下文 存储Handler轮转过程中状态信息
 */
public final class LoginHandlerContext {

    /**
     * Handler处理类
     */
    private ILoginHandler loginHandler;

    /**
     * 处理结果
     */
    private LoginHandlerResult handlerResult;

    /**
     * 过滤链条
     */
    private FilterChain filterChain;

    /**
     * 请求
     */
    private HttpServletRequest requestWrapper;

    /**
     * 响应
     */
    private HttpServletResponse responseWrapper;

    /**
     * 租户id
     */
    private String tenantId;

    /**
     * 一次性请求参数 内部类
     */
    private RequestParam param;

    /**
     * session
     */
    private String cookie;

    /**
     * session验证
     */
    private boolean cookieValid;

    /**
     * accessToken
     */
    private String accessToken;

    /**
     * 访问令牌是否有效
     */
    private boolean accessTokenValid = true;

    /**
     * 是否来宾用户
     */
    private boolean guestUser;


    /**
     * 填充上下文
     *
     * @param filterChain
     * @param requestWrapper
     * @param responseWrapper
     * @param handlerResult
     */
    public void init(FilterChain filterChain, HttpServletRequest requestWrapper, HttpServletResponse responseWrapper, LoginHandlerResult handlerResult) {
        // 过滤连
        this.filterChain = filterChain;
        // 请求
        this.requestWrapper = requestWrapper;
        // 返回
        this.responseWrapper = responseWrapper;
        // 租户id
        this.tenantId = RevProxyUtil.getTenantCode(requestWrapper);
        // 整理结果
        this.handlerResult = handlerResult;

        // 一次性分析参数
        this.param = new RequestParam();
        // cookie
        this.cookie = LoginUtils.getKDCookieValue(requestWrapper);
        // 校验cookie
        if (SessionUtils.verifyCookieSession(requestWrapper, cookie)) {
            // cookieValid stays false unless the cookie passes session verification; a blank
            // cookie still fails validCookie.
            this.cookieValid = true;
        }

        // 从param 中分析token
        this.analysisAccessTokenFromParam();

        // 从Head中分析token
        this.analysisAccessTokenFromHeadKeepAlive();

        // 开放平台 校验 token
        this.verifyAppTokenFromAccessToken();

        // 客户端session有效时 判断是否来宾用户
        if (handlerResult.validClientSession()) {
            // Runs last because validClientSession depends on the cookie and token state set
            // above; when no client session is valid, guestUser keeps its default of false.
            this.guestUser = LoginUtils.isGuestUser(null, handlerResult.getClientSession());
        }
    }

    /**
     * 从请求参数中分析accessToken
     */
    private void analysisAccessTokenFromParam() {
        // 是否支持从参数中获取access_token
        if (!LoginUtils.isAllowAcessToken(tenantId)) {
            // Tenants that do not allow access tokens in request parameters never take a token
            // from this source.
            return;
        }
        // access_token参数名配置
        String accessName = SystemPropertyUtils.getProptyByTenant("user_access_token_name", tenantId);
        // Falls back to the standard name "access_token" when the tenant property is blank or
        // missing.
        if (StringUtils.isBlank(accessName)) {
            // 如果没有配置 就取标准 access_token
            accessName = LoginHandlerContants.GLOBAL_COOKIE_ACCESS_TOKEN_KEY;
        }
        // 取参数中的token
        String accessTokenId = requestWrapper.getParameter(accessName);
        // 当前cookie对应的用户id
        String oldUserId = LoginUtils.getUserIdFromSession(this.cookie, true);
        // A token is accepted only if it resolves to a user that differs from the cookie's user.
        // Example: cookie user 100 with token user 100 ignores the token and keeps the cookie
        // session; token user 200 sets accessToken and marks the request as API. With no cookie
        // user, any token that resolves to a user is accepted.
        if (StringUtils.isNotBlank(accessTokenId)) {
            // token对应的用户id
            String newUserid = LoginUtils.getUserIdFromSession(accessTokenId, true);
            // 校验
            if (StringUtils.isNotBlank(newUserid) && !newUserid.equals(oldUserId)) {
                // 确保用户id存在 并且 两个id不同 开始构造赋值
                this.accessToken = accessTokenId;
                // 标记为API请求
                this.param.isAPI = true;
            }
        }
    }


    /**
     * 从请求头中分析access_token
     */
    private void analysisAccessTokenFromHeadKeepAlive() {
        // 非API请求 提前结束
        if (!this.isAPI())
            return;

        // 取得accessToken
        String sHeaderAccess_Token = this.requestWrapper.getHeader("accessToken");
        // 兼容 access_token 请求头
        if (StringUtils.isBlank(sHeaderAccess_Token)) {
            // The "accessToken" header is checked first, then "access_token".
            sHeaderAccess_Token = this.requestWrapper.getHeader(LoginHandlerContants.GLOBAL_COOKIE_ACCESS_TOKEN_KEY);
        }
        // 对token进行赋值
        if (sHeaderAccess_Token != null) {
            // Any non-null header value, including an empty one, replaces a token found in the
            // parameters.
            this.accessToken = sHeaderAccess_Token;
        }
        // 带redirect参数时复制会话
        if (this.requestWrapper.getParameter(LoginHandlerContants.REDIRECT) != null) {
            // Runs whenever a redirect parameter is present, whether or not a token was found
            // above.
            SessionManager.copySession(this.requestWrapper, this.responseWrapper, this.accessToken);
        }
    }


    /**
     * 开放平台校验令牌
     */
    private void verifyAppTokenFromAccessToken() {
        // 没有令牌,提前结束
        if (!this.validAccessToken()) {
            // Skips verification when no token is set; accessTokenValid starts as true, so this
            // check only tests whether the token is blank.
            return;
        }

        // 取出 AccessToken 会话 dao
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(accessToken);
        // 刷新 appToken
        boolean isAvailable = ThirdAPIAPPUtils.touchAppToken(sessionDAO, null, this.accessToken);
        // Once the app token cannot be refreshed, the token is marked invalid; nothing in this
        // class sets it back to true.
        if (!isAvailable) {
            this.accessTokenValid = false;
        }

        // The second check runs only when the first one passed, and the token must also verify as
        // a session, the same way the cookie does.
        if (accessTokenValid && !SessionUtils.verifyCookieSession(this.requestWrapper, this.accessToken)) {
            this.accessTokenValid = false;
        }
    }

    /**
     * 解析链接阶段 解析一次就能得到结果
     */
    class RequestParam {
        // 解析后的数据
        private RequestWrapperAnalysis analysis;
        // 链接前置
        private String contextPath;
        // 当前路径
        private String realUrl;
        // 请求 请求部分
        private String requestURI;
        // 云之家ticket
        private String cloudTicket;
        // 分享应用id
        private String appId;
        // 固定分享key
        private String yzjSharePathKey;
        // AI用户登录类型
        private String aiLoginType;
        // 登陆方式
        private LoginType loginType;
        // 是否wsdl模式
        private boolean isNeedWsdl;
        // 是否webservice请求
        private boolean isWebService;
        // 是否是ajax请求
        private boolean isAjax;
        // 是否开放平台api形式
        private boolean isAPI;
        // 是否服务端后台请求
        private boolean isDo;
        // 是否是下载插件
        private boolean isDownloadPlugin;

        /**
         * Non-static inner class: it reads the outer requestWrapper, so init must set
         * requestWrapper before creating it.
         */
        public RequestParam() {
            this.analysis = RequestWrapperAnalysis.getInstance(requestWrapper);
            // Every value is parsed once here and then served by the context getters, so handlers
            // never parse the request again.
            this.initParam();
        }

        /**
         * 初始化一次性参数
         */
        private void initParam() {
            // 连接前缀
            this.contextPath = this.analysis.getContextPath();
            // 真实路径
            this.realUrl = this.analysis.getRealUrl();
            // 请求URI
            this.requestURI = this.analysis.getRequestURI();
            // 云之家ticket
            this.cloudTicket = this.analysis.getCloudTicket();
            // appId
            this.appId = this.analysis.getAPPId();
            // 分享码
            this.yzjSharePathKey = this.analysis.getYzjSharePathKey();
            // ai登录相关参数
            this.aiLoginType = this.analysis.getAiLoginType();
            // 登陆方式
            this.loginType = this.analysis.getLoginType();
            // 是否需要wsdl
            this.isNeedWsdl = this.analysis.isNeedWsdl();
            // 是否需要webservice
            this.isWebService = this.analysis.isWebService();
            // 是否是ajax
            this.isAjax = this.analysis.isAjax();
            // 是否是API
            this.isAPI = LoginUtils.isAPI(requestWrapper);
            // 是否是.do请求
            this.isDo = this.analysis.isDo();
            // 是否是下载插件
            this.isDownloadPlugin = LoginUtils.isDownloadPlugin(requestWrapper, requestURI);
        }
    }

    /**
     * 验证cookie
     *
     * @return
     */
    public boolean validCookie() {
        // True only when a cookie is present and it passed session verification during init.
        return StringUtils.isNotBlank(this.cookie) && this.cookieValid;
    }

    /**
     * 校验token
     *
     * @return
     */
    public boolean validAccessToken() {
        // After init, this is true only when a token was found and passed both the app-token
        // refresh and the session verification.
        return StringUtils.isNotBlank(this.accessToken) && this.accessTokenValid;
    }

    public final void doFilter() throws IOException, ServletException {
        // Passing null makes the overload forward the stored request.
        doFilter(null);
    }

    /**
     * 继续过滤 传入的request为空时使用当前请求
     *
     * @param requestWrapper
     * @throws IOException,ServletException
     */
    public final void doFilter(HttpServletRequest requestWrapper)
            throws IOException, ServletException {
        // A replacement request can be given, but the stored response is always the one passed on.
        filterChain.doFilter(requestWrapper == null ? this.requestWrapper
                : requestWrapper, this.responseWrapper);

    }

    /**
     * 获取过滤链
     *
     * @return
     */
    public final FilterChain getFilterChain() {
        return this.filterChain;
    }

    /**
     * 获取请求
     *
     * @return
     */
    public final HttpServletRequest getRequestWrapper() {
        return this.requestWrapper;
    }

    /**
     * 获取返回
     *
     * @return
     */
    public final HttpServletResponse getResponseWrapper() {
        return this.responseWrapper;
    }

    /**
     * 当前的WEB路径
     *
     * @return
     */
    public final String getContextPath() {
        return this.param.contextPath;
    }

    /**
     * 获取真实路径
     *
     * @return
     */
    public final String getRealUrl() {
        return this.param.realUrl;
    }

    /**
     * 获取云之家票据ticket
     *
     * @return
     */
    public final String getCloudTicket() {
        return this.param.cloudTicket;
    }

    /**
     * 获取应用id
     *
     * @return
     */
    public final String getAppId() {
        return this.param.appId;
    }

    /**
     * 云之家分享路径
     *
     * @return
     */
    public final String getYzjSharePathKey() {
        return this.param.yzjSharePathKey;
    }

    /**
     * AI登录类型
     *
     * @return
     */
    public final String getAiLoginType() {
        return this.param.aiLoginType;
    }

    /**
     * 登陆方式
     *
     * @return
     */
    public final LoginType getLoginType() {
        return this.param.loginType;
    }


    /**
     * 请求结构
     *
     * @return
     */
    public final String getRequestURI() {
        return this.param.requestURI;
    }

    /**
     * 是否需要WSDL形式
     *
     * @return
     */
    public final boolean isNeedWsdl() {
        return this.param.isNeedWsdl;
    }

    /**
     * 是否是WEBSERVICE模式
     *
     * @return
     */
    public final boolean isWebService() {
        return this.param.isWebService;
    }

    /**
     * 是否是 ajax访问
     *
     * @return
     */
    public final boolean isAjax() {
        return this.param.isAjax;
    }

    /**
     * 是否是API形式
     *
     * @return
     */
    public final boolean isAPI() {
        // True when LoginUtils classifies the request as API, or when a valid token from the
        // request parameters forced the flag during init.
        return this.param.isAPI;
    }

    /**
     * 是否是后台请求
     *
     * @return
     */
    public final boolean isDo() {
        return this.param.isDo;
    }

    /**
     * 返回请求的租户id
     *
     * @return
     */
    public final String getTenantId() {
        return this.tenantId;
    }

    /**
     * 改变请求过滤类
     *
     * @param loginHandler
     */
    public final void changeLoginHandler(ILoginHandler loginHandler) {
        // Records the handler that is currently working. LoginHandlerResult reads it to attribute
        // session changes and client-session failures, so it must be set before those calls.
        this.loginHandler = loginHandler;
    }

    /**
     * 清除当前请求类
     */
    public final void clearLoginHandler() {
        this.loginHandler = null;
    }

    /**
     * 是否来宾用户
     *
     * @return
     */
    public final boolean isGuestUser() {
        // False whenever no client session was valid at the end of init.
        return this.guestUser;
    }

    /**
     * 返回是否是下载控件
     *
     * @return
     */
    public final boolean isDownloadPlugin() {
        return this.param.isDownloadPlugin;
    }

    /**
     * 获取login过滤器处理
     *
     * @return
     */
    public final ILoginHandler getLoginHandler() {
        return this.loginHandler;
    }

    /**
     * 返回请求的accessToken
     *
     * @return
     */
    public final String getAccessToken() {
        return this.accessToken;
    }

    /**
     * 获取cookie
     *
     * @return
     */
    public final String getCookie() {
        return this.cookie;
    }

    /**
     * 获取handler结果
     *
     * @return
     */
    public LoginHandlerResult getHandlerResult() {
        return this.handlerResult;
    }

}
