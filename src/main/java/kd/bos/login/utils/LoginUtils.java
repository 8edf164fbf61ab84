package kd.bos.login.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.VerifyCode;
import kd.bos.login.api.APILoginError;
import kd.bos.login.emun.AccountType;
import kd.bos.login.handler.RequestWrapperAnalysis;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.Language;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.IpControlService;
import kd.bos.login.user.LanguageService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.utils.account.LoginAccount;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.session.GuestUtiils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.RevProxyUtil;

/**
 * 登录过滤器与各登录 action 共用的工具：请求识别、Cookie 与参数读取、登录返回 JSON、页面输出、图形验证码、
 * 登录密码解密、租户/数据中心开关及会话相关的辅助方法。
 */
public class LoginUtils {

    private static Log logger = LogFactory.getLog(LoginUtils.class);

    private static final String BOS_LOGIN = "bos-login";

    /** 提示语与明细（如数据库异常信息）之间的分隔符 */
    public static final String SPLIT_SIGN = "#";

    /** 会话 Cookie 名，与 API 登录返回的 KERPSESSIONID 同名 */
    public static final String KD_COOKIE_NAME = "KERPSESSIONID";

    /** 登录页、手机登录页在模块资源中的位置（classpath 根） */
    public static final String LOGIN_PAGE = "/login.html";
    /** 手机登录页：与 PC 登录页同一个页面（页面本身按屏宽排版） */
    public static final String LOGIN_MOBILE_PAGE = LOGIN_PAGE;
    /** 管理中心登录页：同一个页面，以 systemType=mc 提交 */
    private static final String LOGIN_MC_PAGE = "/login-mc.html";

    /** 图形验证码：缓存类型、提交参数、有效期（秒） */
    static final String VERIFY_CODE_TYPE = "login_verifycode";
    public static final String VERIFY_CODE_TOKEN_KEY = "verifyCodeToken";
    public static final String VERIFY_CODE_KEY = "verifyCode";
    private static final int VERIFY_CODE_TIMEOUT = 300;
    private static final String VERIFY_CODE_PASSED = "\u0000passed";

    /** 登录页 RSA 私钥缓存（键为 accountId + accessKey）及有效期（秒） */
    private static final String RSA_KEY_TYPE = "login_rsa_key";
    private static final int RSA_KEY_TIMEOUT = 1800;

    private static final String USER_ID_TYPE = "user_id";
    private static final String SMS_SEND_TIMES_TYPE = "sms_send_times";
    private static final String YZJ_LK_TYPE = "yzj_lk_token";
    private static final String GUEST_SESSION_TYPE = "kdedcbaget" + "GuestSessionId";
    private static final String GUEST_USER_ID = "-1";
    private static final String PLACE_HOLDER = "\\$\\{([A-Za-z0-9_.]+)}";
    private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.\\-]*):");

    private static final String[][] AREA_CODES = {{"86", "中国大陆", "LoginUtils_40"}, {"852", "中国香港", "LoginUtils_41"},
        {"853", "中国澳门", "LoginUtils_42"}, {"886", "中国台湾", "LoginUtils_43"}, {"1", "美国/加拿大", "LoginUtils_44"},
        {"44", "英国", "LoginUtils_45"}, {"49", "德国", "LoginUtils_46"}, {"33", "法国", "LoginUtils_47"},
        {"81", "日本", "LoginUtils_48"}, {"82", "韩国", "LoginUtils_49"}, {"65", "新加坡", "LoginUtils_50"},
        {"60", "马来西亚", "LoginUtils_51"}, {"66", "泰国", "LoginUtils_52"}, {"84", "越南", "LoginUtils_53"},
        {"61", "澳大利亚", "LoginUtils_54"}, {"91", "印度", "LoginUtils_55"}};

    private LoginUtils() {
    }

    // ============================ 登录返回 ============================

    /**
     * 登录类接口的统一返回：{errorcode, description_cn, description}，errorcode 为 "0" 表示成功。
     */
    public static String getLoginResponse(String errCode, String msg) {
        return JSONUtils.toString(loginResponseMap(errCode, msg));
    }

    private static Map<String, Object> loginResponseMap(String errCode, String msg) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("errorcode", errCode);
        map.put("description_cn", msg);
        map.put("description", msg);
        return map;
    }

    // ============================ Cookie、参数、请求体 ============================

    /** 会话 Cookie 中的 sessionId；没有时为 null。 */
    public static String getKDCookieValue(HttpServletRequest request) {
        String value = SessionManager.getCookieDataByName(request, KD_COOKIE_NAME);
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    /** 只在 Cookie 中的会话属于该数据中心时返回它。 */
    public static String getKDCookieValue(HttpServletRequest request, String accountId) {
        String sessionId = getKDCookieValue(request);
        if (sessionId == null || StringUtils.isEmpty(accountId)) {
            return sessionId;
        }
        return accountId.equals(getAccountIdByCookie(sessionId)) ? sessionId : null;
    }

    /** 先取请求参数，没有时取同名请求头。 */
    public static String getParamerter(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        if (StringUtils.isEmpty(value)) {
            value = request.getHeader(name);
        }
        return value;
    }

    /** URL 中携带 access_token 的参数名可按租户配置（user_access_token_name）。 */
    public static String getParameterAccessToken(HttpServletRequest request) {
        String name = SystemPropertyUtils.getProptyByTenant("user_access_token_name", RevProxyUtil.getTenantCode(request));
        return request.getParameter(StringUtils.isBlank(name) ? "access_token" : name.trim());
    }

    /** 租户未关闭（allow_param_access_token=false）时允许从 URL 参数取 access_token。 */
    public static boolean isAllowAcessToken(String tenantId) {
        return !"false".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("allow_param_access_token", tenantId));
    }

    /** 请求体文本（UTF-8）；读取失败时为空串。 */
    public static String getRequestBody(HttpServletRequest request) {
        try {
            return HttpUtils.getBody(request);
        } catch (IOException e) {
            logger.error("getRequestBody", e);
            return "";
        }
    }

    /** 把请求参数（formId、form 除外）拼成 "&k=v..."，用于跳转时带上原参数。 */
    public static String builderParamter(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        Enumeration<String> names = request.getParameterNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            if ("formId".equals(name) || "form".equals(name)) {
                continue;
            }
            for (String value : request.getParameterValues(name)) {
                sb.append('&').append(urlEncode(name)).append('=').append(urlEncode(value));
            }
        }
        return sb.toString();
    }

    public static String getAPPId(HttpServletRequest request) {
        return RequestWrapperAnalysis.getInstance(request).getAPPId();
    }

    public static boolean isMultipart(HttpServletRequest request) {
        String contentType = request.getContentType();
        return contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/");
    }

    /** Content-Type 为 application/json（可带 charset 等参数）。 */
    public static boolean isJson(HttpServletRequest request) {
        String contentType = request.getContentType();
        return contentType != null && "application/json".equalsIgnoreCase(contentType.split(";")[0].trim());
    }

    /** 登录等提交类请求只接受 POST，且带 Origin/Referer 时必须来自本环境。 */
    public static void forcePOSTSubmitCheck(HttpServletRequest request) {
        String origin = request.getHeader("Origin");
        if (StringUtils.isBlank(origin) || "null".equals(origin)) {
            origin = request.getHeader("Referer");
        }
        if (!"POST".equalsIgnoreCase(request.getMethod())
            || (StringUtils.isNotBlank(origin) && !isSelfEnvironment(origin, request))) {
            throw new KDException(LoginErrorCode.loginBizException,
                ResManager.loadKDString("非法操作！", "LoginUtils_4", BOS_LOGIN, new Object[0]));
        }
    }

    // ============================ 请求识别 ============================

    /** 去掉上下文路径后的请求路径，如 /ierp/index.html 为 /index.html。 */
    private static String getRealPath(HttpServletRequest request) {
        String uri = request.getRequestURI() == null ? "" : request.getRequestURI();
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        String path = uri.startsWith(contextPath) ? uri.substring(contextPath.length()) : uri;
        return path.isEmpty() ? "/" : path;
    }

    public static boolean isAPI(HttpServletRequest request) {
        String path = getRealPath(request);
        return path.startsWith("/api/") || path.startsWith("/kapi/")
            || StringUtils.isNotBlank(request.getHeader("accessToken"))
            || StringUtils.isNotBlank(request.getHeader("access_token"));
    }

    /** 插件资源下载（/kdctlres/ 下的文件）。 */
    public static boolean isDownloadPlugin(HttpServletRequest request, String path) {
        return path != null && path.contains("/kdctlres/");
    }

    public static boolean isNeedWsdl(String path, HttpServletRequest request) {
        return RequestWrapperAnalysis.getInstance(request).isNeedWsdl();
    }

    public static boolean isRootPage(HttpServletRequest request) {
        String path = getRealPath(request);
        return "/".equals(path) || "/index.html".equals(path);
    }

    public static boolean isIincludePageId(HttpServletRequest request) {
        return StringUtils.isNotEmpty(request.getParameter("pageId"));
    }

    /** 是否是上下文根下的某个页面，如 /ierp/mobile.html。 */
    public static boolean isRootPathPage(HttpServletRequest request, String... pages) {
        String path = getRealPath(request);
        for (String page : pages) {
            if (path.equals("/" + page)) {
                return true;
            }
        }
        return false;
    }

    /** 上下文根下的登录页（login*.html）。 */
    public static boolean isRootLoginPage(HttpServletRequest request) {
        return getRealPath(request).matches("/login[A-Za-z0-9_\\-]*\\.html");
    }

    public static boolean isIndexHTML(HttpServletRequest request) {
        return isRootPage(request);
    }

    /** 门户入口 /portal（登录后的重定向目标之一）。 */
    public static boolean isPortal(HttpServletRequest request) {
        String path = getRealPath(request);
        return "/portal".equals(path) || "/portal.html".equals(path);
    }

    /** 移动端访问的请求，会话上下文记作 MA（mobile access）。 */
    public static boolean isNeedAddOperation(HttpServletRequest request) {
        return AgentUtil.isMobile(request);
    }

    // ============================ 页面输出 ============================

    public static void outputString(HttpServletResponse response, String content) throws IOException {
        response.setHeader("Cache-Control", "no-store, no-cache");
        ActionUtil.writeResponseResult(response, content);
    }

    public static String getLoginPage(HttpServletRequest request) {
        return renderLoginPage(request, LOGIN_PAGE);
    }

    public static String getLoginMobilePage(HttpServletRequest request) {
        return renderLoginPage(request, LOGIN_MOBILE_PAGE);
    }

    /** 读模块资源中的登录页，替换 ${contextPath}、${redirect}、${accountId}、${language}、${tenantCode}、${systemType}。 */
    private static String renderLoginPage(HttpServletRequest request, String page) {
        String html;
        try (InputStream in = LoginUtils.class.getResourceAsStream(page)) {
            if (in == null) {
                throw new KDException(Constants.KD_WEB_EXCEPTION, ResManager.loadKDString("页面不存在：%s",
                    "LoginUtils_30", BOS_LOGIN, new Object[0]).replace("%s", page));
            }
            html = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDException(e, Constants.KD_WEB_EXCEPTION, e.getMessage());
        }
        Map<String, CharSequence> params = new HashMap<>(8);
        params.put("contextPath", escapeHtml(request.getContextPath()));
        params.put("redirect", escapeHtml(request.getParameter("redirect")));
        params.put("accountId", escapeHtml(getParamerter(request, "accountId")));
        params.put("language", LoginLangUtils.getLoginLanguage(request).name());
        params.put("tenantCode", escapeHtml(RevProxyUtil.getTenantCode(request)));
        params.put("systemType", LOGIN_MC_PAGE.equals(getRealPath(request)) ? "mc" : "");
        return replacePlaceHolder(html, params);
    }

    /** 把 ${name} 换成 params 中的值；没有该键的占位符原样保留，值为 null 时换成空串。 */
    public static String replacePlaceHolder(CharSequence html, Map<String, CharSequence> params) {
        Matcher matcher = Pattern.compile(PLACE_HOLDER).matcher(html);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = params.containsKey(key) ? StringUtils.getStringValue(params.get(key)) : matcher.group();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** 宿主的首页（Web 根下的 index.html）。 */
    public static String getIndexHtml(HttpServletRequest request) {
        return getWebPage(request, "/index.html");
    }

    public static String getNoceIndexHtml(HttpServletRequest request) {
        return getWebPage(request, request.getRequestURI().contains("/nocodedebug.html") ? "/nocodedebug.html" : "/nocode.html");
    }

    private static String getWebPage(HttpServletRequest request, String page) {
        try (InputStream in = request.getServletContext().getResourceAsStream(page)) {
            if (in == null) {
                throw new KDException(Constants.KD_WEB_EXCEPTION, ResManager.loadKDString("页面不存在：%s",
                    "LoginUtils_30", BOS_LOGIN, new Object[0]).replace("%s", page));
            }
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDException(e, Constants.KD_WEB_EXCEPTION, e.getMessage());
        }
    }

    public static String getErrorPageString(String msg) {
        return simplePage(ResManager.loadKDString("提示", "LoginUtils_31", BOS_LOGIN, new Object[0]), "",
            "<p>" + escapeHtml(msg) + "</p>");
    }

    /** 升级维护页：显示提示，每 30 秒重新进入 page。 */
    public static String getUpgradePageString(String msg, String page) {
        return simplePage(ResManager.loadKDString("系统升级", "LoginUtils_32", BOS_LOGIN, new Object[0]),
            "<meta http-equiv=\"refresh\" content=\"30;url=" + escapeHtml(page) + "\">", "<p>" + escapeHtml(msg) + "</p>");
    }

    private static String simplePage(String title, String head, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escapeHtml(title) + "</title>" + head
            + "</head><body>" + body + "</body></html>";
    }

    private static String escapeHtml(String text) {
        return StringEscapeUtils.escapeHtml4(text == null ? "" : text);
    }

    /** 门户入口按终端跳到 mobile.html 或 index.html，保留查询串。 */
    public static void outputPortalString(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String page = AgentUtil.isMobile(request) ? "mobile.html" : "index.html";
        String query = request.getQueryString();
        response.sendRedirect(RevProxyUtil.getURLContextPath(request) + page + (StringUtils.isEmpty(query) ? "" : "?" + query));
    }

    /**
     * 按租户配置 login_url_map（JSON，如 {"/home":"index.html?formId=home_page"}）把路径映射到上下文下的目标页。
     */
    public static boolean isHandledUrlMap(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String config = SystemPropertyUtils.getProptyByTenant("login_url_map", RevProxyUtil.getTenantCode(request));
        if (StringUtils.isBlank(config)) {
            return false;
        }
        Object target;
        try {
            target = JSON.parseObject(config).get(getRealPath(request));
        } catch (RuntimeException e) {
            logger.error("login_url_map is not a JSON object: " + config, e);
            return false;
        }
        if (target == null || !isSelfEnvironment(target.toString(), request)) {
            return false;
        }
        String url = target.toString();
        response.sendRedirect(url.startsWith("/") ? request.getContextPath() + url : RevProxyUtil.getURLContextPath(request) + url);
        return true;
    }

    public static void showNoAccountMsg(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String msg = ResManager.loadKDString("数据中心不存在，请检查访问地址。", "LoginUtils_33", BOS_LOGIN, new Object[0]);
        if (request.getRequestURI().endsWith(".do")) {
            ActionUtil.writeResponseJson(response, getLoginResponse("1", msg));
        } else {
            outputString(response, getErrorPageString(msg));
        }
    }

    public static void writeResponseResult(HttpServletResponse response, String content, String contentType) throws IOException {
        response.setContentType(contentType + ";charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        byte[] bytes = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
        response.getOutputStream().flush();
    }

    /** 按文件名的扩展名给出 Content-Type 后输出文本。 */
    public static void writeResponseString(HttpServletResponse response, String content, String fileName) throws IOException {
        writeResponseResult(response, content, getContentType(fileName));
    }

    /** 输出文件，带 Last-Modified；客户端缓存未过期时回 304。 */
    public static void writeResponseStream(HttpServletRequest request, HttpServletResponse response, File file, String fileName)
        throws IOException {
        long lastModified = file.lastModified() / 1000 * 1000;
        long since = request.getDateHeader("If-Modified-Since");
        if (since > 0 && lastModified <= since) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        response.setContentType(getContentType(fileName));
        response.setDateHeader("Last-Modified", lastModified);
        response.setContentLengthLong(file.length());
        try (OutputStream out = response.getOutputStream()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String getContentType(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ENGLISH);
        if (name.endsWith(".js")) {
            return ContentTypeConstants.JS;
        } else if (name.endsWith(".css")) {
            return ContentTypeConstants.CSS;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }

    /** API 跨域：配置 login_cross_domain_origins 中的来源可带凭证访问，其余来源只得到 "*"。 */
    public static void allowCrossDomain(HttpServletRequest request, HttpServletResponse response) {
        String origin = request.getHeader("Origin");
        String allowed = SystemPropertyUtils.getProptyByTenant("login_cross_domain_origins", RevProxyUtil.getTenantCode(request));
        if (StringUtils.isNotBlank(origin) && StringUtils.isNotBlank(allowed)
            && ("," + allowed.replace(" ", "") + ",").contains("," + origin + ",")) {
            response.setHeader("Access-Control-Allow-Origin", origin);
            response.setHeader("Access-Control-Allow-Credentials", "true");
            response.setHeader("Vary", "Origin");
        } else {
            response.setHeader("Access-Control-Allow-Origin", "*");
        }
        response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        response.setHeader("Access-Control-Allow-Headers", "Content-Type, accessToken, access_token");
    }

    /**
     * 每个请求开头的通用处理：登录语言、请求所在数据中心的访客请求上下文（登录前的 action 也能取到租户与数据中心，
     * 有会话时过滤器随后换成会话的上下文）及安全响应头。
     */
    public static void handleGenernal(HttpServletRequest request, HttpServletResponse response) {
        LoginLangUtils.setLang(LoginLangUtils.getLoginLanguage(request));
        try {
            Account account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
            if (account != null) {
                SessionUtils.createDefaultRequestContext(request, account.getAccountId(),
                    AgentUtil.getLoginClientEnumType(request).getDesc());
            }
        } catch (Exception e) {
            logger.error("handleGenernal", e);
        }
        response.setHeader("X-Content-Type-Options", "nosniff");
        response.setHeader("X-XSS-Protection", "1; mode=block");
        if (!"false".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("login_frame_sameorigin", RevProxyUtil.getTenantCode(request)))) {
            response.setHeader("X-Frame-Options", "SAMEORIGIN");
        }
    }

    /** 调试用的前端 CDN 地址（参数 kdweb_cdn，其次配置 kdweb_cdn），URL 编码后返回。 */
    public static String getKDWebCDN(HttpServletRequest request) {
        String cdn = request.getParameter("kdweb_cdn");
        if (StringUtils.isBlank(cdn) || SecurityUtils.checkXss(cdn) || !cdn.matches("[A-Za-z0-9:/._\\-]+")) {
            cdn = SystemPropertyUtils.getProptyByTenant("kdweb_cdn", RevProxyUtil.getTenantCode(request));
        }
        return StringUtils.isBlank(cdn) ? "" : urlEncode(cdn.trim());
    }

    public static String getPathString(String path) {
        return StringUtils.getPathString(path);
    }

    // ============================ 重定向地址校验 ============================

    /**
     * 重定向地址是否指向本环境：相对地址，或 http(s) 地址的主机为本请求的主机、反向代理的外部主机、
     * 或租户配置 login_safe_domains（逗号分隔，".example.com" 表示其子域）中的域名。
     * javascript: 等其他协议、"//host"、缺少 "//" 的 "http:host"、含控制字符的地址都不算。
     */
    public static boolean isSelfEnvironment(String redirect, HttpServletRequest request) {
        if (StringUtils.isBlank(redirect) || SecurityUtils.checkXss(redirect.trim())) {
            return false;
        }
        String url = redirect.trim().replace('\\', '/');
        for (char c : url.toCharArray()) {
            if (c < 0x20 || c == 0x7f) {
                return false;
            }
        }
        Matcher scheme = SCHEME.matcher(url);
        if (!url.startsWith("//") && !scheme.find()) {
            return true;
        }
        if (!url.startsWith("//")) {
            String name = scheme.group(1).toLowerCase(Locale.ENGLISH);
            url = url.substring(scheme.end());
            if (!("http".equals(name) || "https".equals(name)) || !url.startsWith("//")) {
                return false;
            }
        }
        String host = getHost(url.substring(2));
        return StringUtils.isNotEmpty(host) && isSafeHost(host, request);
    }

    public static boolean isSelfEnvironment(String redirect, HttpServletRequest request, HttpServletResponse response) {
        return isSelfEnvironment(redirect, request);
    }

    /** 比 isSelfEnvironment 更严：以 "/" 开头的地址还须在本应用的上下文路径下。 */
    public static boolean isSelfEnvironmentNew(String redirect, HttpServletRequest request, HttpServletResponse response) {
        if (!isSelfEnvironment(redirect, request)) {
            return false;
        }
        String url = redirect.trim().replace('\\', '/');
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        return !url.startsWith("/") || url.startsWith("//") || url.equals(contextPath) || url.startsWith(contextPath + "/");
    }

    private static String getHost(String authorityAndPath) {
        String authority = authorityAndPath.split("[/?#]", 2)[0];
        authority = authority.substring(authority.lastIndexOf('@') + 1);
        if (authority.startsWith("[")) {
            return authority.contains("]") ? authority.substring(0, authority.indexOf(']') + 1) : "";
        }
        return authority.contains(":") ? authority.substring(0, authority.indexOf(':')) : authority;
    }

    private static boolean isSafeHost(String host, HttpServletRequest request) {
        host = host.toLowerCase(Locale.ENGLISH);
        if (host.equals(lower(request.getServerName()))
            || host.equals(lower(getHost(RevProxyUtil.getURLContextPath(request).replaceFirst("^[a-zA-Z]+://", ""))))) {
            return true;
        }
        String domains = SystemPropertyUtils.getProptyByTenant("login_safe_domains", RevProxyUtil.getTenantCode(request));
        if (StringUtils.isNotBlank(domains)) {
            for (String domain : domains.toLowerCase(Locale.ENGLISH).split(",")) {
                domain = domain.trim();
                if (!domain.isEmpty() && (host.equals(domain) || (domain.startsWith(".") && host.endsWith(domain)))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ENGLISH);
    }

    // ============================ 会话、CSRF、IP ============================

    public static SessionInfo getSessinInfoBySessionId(String globalSessionId) {
        return SessionUtils.getSessinInfoBySessionId(globalSessionId);
    }

    /** 会话存在且有用户时返回其 SessionInfo，否则为 null。 */
    public static SessionInfo getSessionInfoBySessionId(HttpServletRequest request, String globalSessionId) {
        if (StringUtils.isBlank(globalSessionId)) {
            return null;
        }
        SessionInfo si = SessionUtils.getSessinInfoBySessionId(globalSessionId);
        return StringUtils.isEmpty(si.getUserId()) ? null : si;
    }

    /** 会话的用户 id；useCache 时先查、并缓存 60 秒（类型 user_id，登出时由 LoginManage 清除）。 */
    public static String getUserIdFromSession(String globalSessionId, boolean useCache) {
        if (StringUtils.isBlank(globalSessionId)) {
            return null;
        }
        if (useCache) {
            String cached = CacheLoginData.getAttribute(USER_ID_TYPE, globalSessionId);
            if (StringUtils.isNotEmpty(cached)) {
                return cached;
            }
        }
        String userId = SessionDAOFactory.getSessionDAO(globalSessionId).getAttribute("userId");
        if (useCache && StringUtils.isNotEmpty(userId)) {
            CacheLoginData.setAttribute(USER_ID_TYPE, globalSessionId, userId, 60);
        }
        return userId;
    }

    public static String getUserIdFromSession(SessionDAO sessionDAO, String globalSessionId) {
        if (sessionDAO == null) {
            if (StringUtils.isBlank(globalSessionId)) {
                return null;
            }
            sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
        }
        return sessionDAO.getAttribute("userId");
    }

    public static String getAccountIdByCookie(String globalSessionId) {
        return StringUtils.isBlank(globalSessionId) ? null : SessionDAOFactory.getSessionDAO(globalSessionId).getAttribute("accountId");
    }

    /** 会话设置了 kdCsrfToken 时，.do 的 POST 请求须在请求头 kd-csrf-token 中带回同一值。 */
    public static boolean chekCSRF(HttpServletRequest request, String csrfToken) {
        if (StringUtils.isEmpty(csrfToken) || !"POST".equalsIgnoreCase(request.getMethod())
            || !request.getRequestURI().endsWith(".do")) {
            return true;
        }
        return csrfToken.equals(request.getHeader("kd-csrf-token"));
    }

    /** 请求地址须与登录时记录的地址相同（未记录时不校验）。 */
    public static boolean chekIP(HttpServletRequest request, String loginIP) {
        if (StringUtils.isBlank(loginIP)) {
            return true;
        }
        String ip = NetAddressUtils.getRemoteHost(request);
        return ip != null && loginIP.split(",")[0].trim().equals(ip.split(",")[0].trim());
    }

    /** 建会话前按 IP 管控规则校验用户的登录地址。 */
    public static void chekLoginIP(HttpServletRequest request, Account currentCenter, Map<String, String> userInfo) {
        String userId = userInfo == null ? null : userInfo.get("fid");
        if (!kd.bos.util.StringUtils.isNumeric(userId)) {
            return;
        }
        Map<String, Object> result = IpControlService.verifyIp(currentCenter, Long.parseLong(userId), NetAddressUtils.getRemoteHost(request));
        if (result != null && Boolean.FALSE.equals(result.get("success"))) {
            throw new KDException(LoginErrorCode.loginBizException,
                ResManager.loadKDString("登录失败，当前用户受IP管控，请联系管理员。", "LoginAction_21", BOS_LOGIN, new Object[0]));
        }
    }

    /** 会话退出提示语的缓存键 */
    public static String getExistsCachkey(String globalSessionId) {
        return "exists_" + globalSessionId;
    }

    /** 单点登录下仍以账密登录的会话的缓存键 */
    public static String getSSOSupportCachkey(String globalSessionId, String accountId) {
        return accountId + "_sso_" + globalSessionId;
    }

    /** 会话超时后清除以该用户缓存的登录数据。 */
    public static void removeCacheSession(String userId) {
        if (StringUtils.isNotEmpty(userId)) {
            CacheLoginData.remove(YZJ_LK_TYPE, userId);
        }
    }

    /** 缓存数据中心的 Eid 与密钥，供云之家接口使用（已有时不覆盖）。 */
    public static void setCachkeyData(Account currentCenter) {
        String type = CacheLoginData.getType4YzjEKey(currentCenter.getAccountId());
        Map<String, String> cached = CacheLoginData.getCache(type);
        if (cached == null || cached.isEmpty()) {
            Map<String, String> data = new HashMap<>(4);
            data.put("Eid", currentCenter.getEid());
            data.put("KeyData", currentCenter.getKeyFile());
            CacheLoginData.setAttributes(type, data);
        }
    }

    public static void setYZJLKCache(String userId, String lkToken, int seconds) {
        CacheLoginData.setAttribute(YZJ_LK_TYPE, userId, lkToken, seconds);
    }

    // ============================ 访客 ============================

    public static boolean isGuestUser(SessionDAO sessionDAO, String globalSessionId) {
        return GUEST_USER_ID.equals(getUserIdFromSession(sessionDAO, globalSessionId));
    }

    public static boolean isGuestSessionId(String globalSessionId) {
        return isGuestUser(null, globalSessionId);
    }

    /** 请求所在数据中心共用的访客会话（缓存 600 秒，失效后重建）。 */
    public static String getGuestGloalSessionId(HttpServletRequest request, HttpServletResponse response, boolean isAPI) {
        LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty());
        Account account = loginAccount.getAccount();
        if (account == null) {
            return GuestUtiils.getGuestUserSessionId();
        }
        String key = account.getAccountId() + (isAPI ? "_api" : "");
        String sessionId = CacheLoginData.getAttribute(GUEST_SESSION_TYPE, key);
        if (!isGuestSessionId(sessionId)) {
            SessionInfo si = SessionUtils.getGuestSessionData("", loginAccount.getTenantId(), account.getAccountId(),
                LoginLangUtils.getLoginLanguage(request));
            si.setClient(isAPI ? LoginClientEnum.API.getDesc() : LoginClientEnum.WEB.getDesc());
            sessionId = SessionManager.newSession(si, SessionDAO.getSessionTimeout(loginAccount.getTenantId()));
            CacheLoginData.setAttribute(GUEST_SESSION_TYPE, key, sessionId, 600);
        }
        return sessionId;
    }

    /** 以 userId=Guest 访问页面时建立访客会话，否则为 null。 */
    public static String loginByGuestUser(HttpServletRequest request, HttpServletResponse response) {
        return isLoginByGuestUser(request, response) ? getGuestGloalSessionId(request, response, false) : null;
    }

    public static boolean isLoginByGuestUser(HttpServletRequest request, HttpServletResponse response) {
        return "Guest".equalsIgnoreCase(getParamerter(request, "userId"));
    }

    /** 访客可调用的接口：租户配置 login_guest_apis（逗号分隔的路径片段）命中请求路径。 */
    public static boolean isAPIByGuestUser(ServletRequest servletRequest, HttpServletResponse response, SessionDAO sessionDAO,
        String globalSessionId) {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String apis = SystemPropertyUtils.getProptyByTenant("login_guest_apis", RevProxyUtil.getTenantCode(request));
        if (StringUtils.isBlank(apis)) {
            return false;
        }
        String path = getRealPath(request);
        for (String api : apis.split(",")) {
            if (StringUtils.isNotBlank(api) && path.contains(api.trim())) {
                return true;
            }
        }
        return false;
    }

    public static void createGuestRequestContext(HttpServletRequest request, Account account) {
        SessionUtils.createDefaultRequestContext(request, account.getAccountId(), LoginClientEnum.WEB.getDesc());
    }

    // ============================ 图形验证码 ============================

    /** 生成图形验证码：返回 {content: 图片 data URL, verifyCodeToken, verifyCodeTime: 有效毫秒}，文本缓存待校验。 */
    public static void getVerifyCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        VerifyCode vc = new VerifyCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(vc.getImage(), "png", out);
        String token = UUID.randomUUID().toString().replace("-", "");
        CacheLoginData.setAttribute(VERIFY_CODE_TYPE, token, vc.getText(), VERIFY_CODE_TIMEOUT);
        Map<String, Object> map = new HashMap<>(4);
        map.put("content", "data:image/png;base64," + Base64.encodeBase64String(out.toByteArray()));
        map.put(VERIFY_CODE_TOKEN_KEY, token);
        map.put("verifyCodeTime", VERIFY_CODE_TIMEOUT * 1000);
        ActionUtil.writeResponseJson(response, JSONUtils.toString(map));
    }

    /**
     * 账密登录的验证码校验。要求验证码时（租户强制，或按密码策略错误次数已到），不通过则输出
     * {errorcode:"1", description, needVerifyCode:true} 并返回 false。
     */
    public static boolean proveVerifyCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!isNeedVerifyCode(request)) {
            return true;
        }
        String msg = checkVerifyCode(request, 0);
        if (msg == null) {
            return true;
        }
        Map<String, Object> map = loginResponseMap("1", msg);
        map.put("needVerifyCode", true);
        ActionUtil.writeResponseJson(response, JSONUtils.toString(map));
        return false;
    }

    /**
     * 发送短信等场景的验证码校验：needVerifyCode 为 false 时不校验；通过的验证码在 timeout 秒内可再次使用。
     * 不通过时输出 sms 格式 {success:false, msg} 或登录格式的结果。
     */
    public static boolean proveVerifyCode(HttpServletRequest request, HttpServletResponse response, boolean sms,
        boolean needVerifyCode, int timeout) throws IOException {
        if (!needVerifyCode) {
            return true;
        }
        String msg = checkVerifyCode(request, timeout);
        if (msg == null) {
            return true;
        }
        Map<String, Object> map = sms ? new HashMap<>(4) : loginResponseMap("1", msg);
        if (sms) {
            map.put("success", false);
            map.put("msg", msg);
        }
        map.put("needVerifyCode", true);
        ActionUtil.writeResponseJson(response, JSONUtils.toString(map));
        return false;
    }

    private static boolean isNeedVerifyCode(HttpServletRequest request) {
        if (isForcedInputVerifyCode(RevProxyUtil.getTenantCode(request))) {
            return true;
        }
        if (isIgnoreNeedVerifyCode()) {
            return false;
        }
        Map<String, Object> userMap = StrategeUtils.getUserId(request, request.getParameter(Constants.LOGIN_USER_KEY));
        if (userMap.get("userId") == null) {
            return false;
        }
        return StrategeUtils.isNeedDisplayVerifyCode((Account) userMap.get("currentCenter"), userMap,
            LoginClientEnum.WEB.toString());
    }

    /** 校验提交的验证码，通过时返回 null，否则返回提示。验证码用过即失效（keepSeconds 大于 0 时改记为已通过）。 */
    static String checkVerifyCode(HttpServletRequest request, int keepSeconds) {
        String token = request.getParameter(VERIFY_CODE_TOKEN_KEY);
        String code = request.getParameter(VERIFY_CODE_KEY);
        String cached = StringUtils.isBlank(token) ? null : CacheLoginData.getAttribute(VERIFY_CODE_TYPE, token);
        if (VERIFY_CODE_PASSED.equals(cached) && keepSeconds > 0) {
            return null;
        }
        if (StringUtils.isBlank(code)) {
            return ResManager.loadKDString("请输入验证码。", "LoginUtils_34", BOS_LOGIN, new Object[0]);
        }
        if (StringUtils.isEmpty(cached)) {
            return ResManager.loadKDString("验证码已过期，请刷新后重新输入。", "LoginUtils_35", BOS_LOGIN, new Object[0]);
        }
        CacheLoginData.remove(VERIFY_CODE_TYPE, token);
        if (!cached.equalsIgnoreCase(code.trim())) {
            return ResManager.loadKDString("验证码错误，请重新输入。", "LoginUtils_36", BOS_LOGIN, new Object[0]);
        }
        if (keepSeconds > 0) {
            CacheLoginData.setAttribute(VERIFY_CODE_TYPE, token, VERIFY_CODE_PASSED, keepSeconds);
        }
        return null;
    }

    /** 租户强制登录时输入验证码（login_force_verifycode=true）。 */
    public static boolean isForcedInputVerifyCode(String tenantId) {
        return "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("login_force_verifycode", tenantId));
    }

    /** 全局不按错误次数要求验证码（login_ignore_verifycode=true）。 */
    public static boolean isIgnoreNeedVerifyCode() {
        return "true".equalsIgnoreCase(System.getProperty("login_ignore_verifycode"));
    }

    /** 密码策略的登录方式为 2、3（短信）或 4（邮箱）时需要第二因子验证码。 */
    public static boolean getIsNeedFactor(Account currentCenter, HttpServletRequest request, Map<String, Object> userMap) {
        if (userMap == null || userMap.get("userId") == null) {
            return false;
        }
        Map<String, Object> strategy = PswStrategyService.getPasswordStrategyByUserId(currentCenter, userMap);
        String option = strategy == null ? null : StringUtils.getStringValue(strategy.get("floginoptions"));
        return "2".equals(option) || "3".equals(option) || "4".equals(option);
    }

    // ============================ 密码 ============================

    /** 登录页取公钥：为 accessKey 生成 RSA 密钥对，私钥按数据中心 + accessKey 缓存，返回 Base64 公钥。 */
    public static String getPublicKeyByAccessKey(String accessKey, String accountId) {
        KeyPair keyPair = RSAUtils.generateKeyPair();
        CacheLoginData.setAttribute(RSA_KEY_TYPE, accountId + accessKey.trim(),
            RSAUtils.generateBase64Key(keyPair.getPrivate().getEncoded()), RSA_KEY_TIMEOUT);
        return RSAUtils.generateBase64PublicKey(keyPair);
    }

    /** 解密登录请求中的 password（以 accessKey 取到的公钥加密）。 */
    public static String getDecryptedPassword(HttpServletRequest request, String accountId) {
        return decryptPassword(request.getParameter(Constants.LOGIN_PASSWORD_KEY), request.getParameter("accessKey"), accountId,
            RevProxyUtil.getTenantCode(request));
    }

    public static String getDecryptedPassword(String passwordEn, String user, String accessKey, String accountId) {
        Account account = StringUtils.isEmpty(accountId) ? null : AccountUtils.getAccountById(accountId);
        try {
            return decryptPassword(passwordEn, accessKey, accountId, account == null ? null : account.getTenantId());
        } catch (KDException e) {
            logger.info("getDecryptedPassword failed for " + user);
            throw e;
        }
    }

    /** 租户开启 enable_rsa_ecb_oaep 时按 OAEP 填充解密，否则 PKCS1。 */
    private static String decryptPassword(String passwordEn, String accessKey, String accountId, String tenantId) {
        if (StringUtils.isEmpty(passwordEn)) {
            return passwordEn;
        }
        String privateKey = StringUtils.isBlank(accessKey) ? null
            : CacheLoginData.getAttribute(RSA_KEY_TYPE, accountId + accessKey.trim());
        if (StringUtils.isEmpty(privateKey)) {
            throw new KDException(LoginErrorCode.loginBizException,
                ResManager.loadKDString("登录信息已失效，请刷新页面后重试。", "LoginUtils_37", BOS_LOGIN, new Object[0]));
        }
        RSAUtils.setOAEP("true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("enable_rsa_ecb_oaep", tenantId)));
        try {
            return new String(RSAUtils.decryptByKey(RSAUtils.getPrivateKey(privateKey), Base64.decodeBase64(passwordEn)),
                StandardCharsets.UTF_8);
        } catch (KDException e) {
            logger.error(e);
            throw new KDException(LoginErrorCode.loginBizException,
                ResManager.loadKDString("登录信息已失效，请刷新页面后重试。", "LoginUtils_37", BOS_LOGIN, new Object[0]));
        } finally {
            RSAUtils.setOAEP(null);
        }
    }

    /** 用户密码加盐用的盐：用户 id 的十进制文本。 */
    public static String getCorrectUserIDSalt(String userId) {
        String id = userId == null ? "" : userId.trim();
        if (id.endsWith(".0")) {
            id = id.substring(0, id.length() - 2);
        }
        return kd.bos.util.StringUtils.isNumeric(id) ? String.valueOf(Long.parseLong(id)) : id;
    }

    /** 第三方应用密钥：与存的值相同，或存的是其摘要。 */
    public static boolean checkPassword(String password, String stored) {
        if (password == null || stored == null) {
            return false;
        }
        return java.security.MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8))
            || PasswordEncryptUtil.authenticate(stored, password);
    }

    // ============================ 用户 ============================

    /** 存在该手机号/邮箱/用户名的用户但已禁用时抛出“用户已禁用”。 */
    public static void checkUserEnable(Account currentCenter, String userName) {
        if (LoginUserService.checkUserEnable(currentCenter, userName)) {
            throw new KDException(LoginErrorCode.loginBizException,
                ResManager.loadKDString("用户已禁用，无法登录。", "LoginUtils_18", BOS_LOGIN, new Object[0]));
        }
    }

    /** 按认证结果的用户属性（手机、邮箱、用户名、工号、用户 id、云之家 uid）取系统用户；不支持的属性为 null。 */
    public static Map<String, String> getUserInfoByUserResult(Lang lang, Account currentCenter, UserAuthResult uar, String user) {
        return getUserInfoByType(currentCenter, user, uar.getUserType(), lang);
    }

    /** API 登录：旧接口（isNew 为 false）只支持手机、邮箱、用户名、云之家 uid。 */
    public static Map<String, String> getUserInfoByUserResultByType(Lang lang, Account currentCenter, UserAuthResult uar,
        String user, boolean isNew) {
        UserProperType type = uar.getUserType();
        if (!isNew && (type == UserProperType.UserId || type == UserProperType.WorkerNumber)) {
            return null;
        }
        return getUserInfoByType(currentCenter, user, type, lang);
    }

    public static Map<String, String> getUserInfoByAPIUserType(Account currentCenter, String user, String userType, Lang lang) {
        return getUserInfoByType(currentCenter, user, UserProperType.getUserProperTypeByString(userType), lang);
    }

    private static Map<String, String> getUserInfoByType(Account account, String user, UserProperType type, Lang lang) {
        String langName = (lang == null ? Lang.defaultLang() : lang).name();
        if (type == null || StringUtils.isEmpty(user)) {
            return null;
        }
        switch (type) {
            case YunzhijiaUId:
                return LoginUserService.getErpUserInfo(account, Long.parseLong(user), langName);
            case Mobile:
                return LoginUserService.getErpUserInfoByPhone(account, user, langName);
            case Email:
                return LoginUserService.getErpUserInfoByEmail(account, user, langName);
            case UserName:
                return LoginUserService.getErpUserInfoByUserName(account, user, langName);
            case WorkerNumber:
                return LoginUserService.getErpUserInfoByNumber(account, user, langName);
            case UserId:
                return LoginUserService.getErpUserInfoByUserId(account, user, langName);
            default:
                return null;
        }
    }

    public static void checkAPIUserInfo(Map<String, String> userInfo) {
        if (!LoginUserService.isValidUserInfo(userInfo)) {
            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
                ResManager.loadKDString("参数错误，用户不存在。", "LoginAPI_8", BOS_LOGIN, new Object[0]));
        }
        if (Constants.NO.equals(userInfo.get("fenable"))) {
            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
                ResManager.loadKDString("用户已经被禁用。", "LoginAPI_28", BOS_LOGIN, new Object[0]));
        }
    }

    /** 职员（fusertype 为 1） */
    public static boolean isClerk(String userType) {
        return "1".equals(userType);
    }

    /** LDAP 登录时是否只让职员走 AD 域认证（数据中心参数 ldap_check_usertype）。 */
    public static boolean needCheckUserType(Account currentCenter) {
        return ParametersUtils.getBooleanParameters(currentCenter, "ldap_check_usertype");
    }

    public static List<Language> getAllLanguagesByAccount(Account currentCenter) {
        return LanguageService.getAllLanguage(currentCenter);
    }

    // ============================ 数据中心与开关 ============================

    /** 数据中心允许的用户来源（AccountType 代码，逗号分隔，可带方括号）中有 type；未配置时只有自建用户。 */
    public static boolean hasPrevilige(String type, String allSourceTypes) {
        String types = StringUtils.isBlank(allSourceTypes) ? AccountType.SelfCreate.toString() : allSourceTypes;
        for (String t : types.replace("[", "").replace("]", "").split(",")) {
            if (t.trim().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSupportLDAP(Account currentCenter) {
        return currentCenter != null && hasPrevilige(AccountType.LDAP.toString(), currentCenter.getAllSourceTypes());
    }

    /** 检查 AD 域配置：支持 AD 域却未配置 ldap_url 时记录告警。 */
    public static void getLdapInfo(Account currentCenter) {
        if (isSupportLDAP(currentCenter) && StringUtils.isBlank(ParametersUtils.getCommonParameters(currentCenter, "ldap_url"))) {
            logger.info("LDAP is enabled but ldap_url is not set, accountId=" + currentCenter.getAccountId());
        }
    }

    /** 开启单点登录后是否仍允许账密登录（数据中心参数 sso_support_pwd_login）。 */
    public static boolean isSupportLoginUnderSSO(Account currentCenter) {
        return currentCenter != null && ParametersUtils.getBooleanParameters(currentCenter, "sso_support_pwd_login");
    }

    /** 云之家专有版（租户开关 yzj_special_version）。 */
    public static boolean isYZJSpecialVersion(Account currentCenter) {
        return currentCenter != null
            && "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("yzj_special_version", currentCenter.getTenantId()));
    }

    /** 管理中心环境：配置了管理中心数据中心（mc.accountid）。 */
    public static boolean isMCSystem() {
        return StringUtils.isNotBlank(System.getProperty("mc.accountid"));
    }

    /** 管理中心单机部署（mc.single.mode=true），不检查 MQ、Redis 配置。 */
    public static boolean isMCSingleMode() {
        return "true".equalsIgnoreCase(System.getProperty("mc.single.mode"));
    }

    /** 管理中心环境下，login-mc.html 输出登录页（以 systemType=mc 提交），/mc/ 下的资源直接放行。 */
    public static boolean isHandledByMCFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) {
        String path = getRealPath(request);
        if (!isMCSystem() || !(LOGIN_MC_PAGE.equals(path) || path.startsWith("/mc/"))) {
            return false;
        }
        try {
            if (LOGIN_MC_PAGE.equals(path)) {
                outputString(response, getLoginPage(request));
            } else {
                filterChain.doFilter(request, response);
            }
        } catch (Exception e) {
            throw new KDException(e, LoginErrorCode.systemError, e.getMessage());
        }
        return true;
    }

    /** 忽略 webservice 的登录校验（login_ignore_webservice=true）。 */
    public static boolean getIgnoreWS() {
        return "true".equalsIgnoreCase(System.getProperty("login_ignore_webservice"));
    }

    /** webservice 的令牌：SOAP 头 accessToken，其次请求头 accessToken/access_token、参数 access_token。 */
    public static String getWebServiceAccessToken(HttpServletRequest request) {
        String token = null;
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            try {
                MimeHeaders headers = new MimeHeaders();
                headers.addHeader("Content-Type", request.getContentType());
                byte[] body = getRequestBody(request).getBytes(StandardCharsets.UTF_8);
                token = SOAPUtils.getAccessTokenFromSOAP(
                    MessageFactory.newInstance().createMessage(headers, new java.io.ByteArrayInputStream(body)));
            } catch (Exception e) {
                logger.info("no SOAP accessToken: " + e.getMessage());
            }
        }
        if (StringUtils.isBlank(token)) {
            token = request.getHeader("accessToken");
        }
        if (StringUtils.isBlank(token)) {
            token = request.getHeader("access_token");
        }
        if (StringUtils.isBlank(token)) {
            token = request.getParameter("access_token");
        }
        return StringUtils.isBlank(token) ? null : token.trim();
    }

    /** 短信链接登录（login_kdemessage_enable 不为 false 时支持）。 */
    public static boolean isSupportedKDEMessage() {
        return !"false".equalsIgnoreCase(System.getProperty("login_kdemessage_enable"));
    }

    /** 第三方应用 ID/密钥连续错误后的锁定秒数（thirdapp_lock_time，默认 1800）。 */
    public static int thirdAppIdLockTime() {
        String value = System.getProperty("thirdapp_lock_time");
        return kd.bos.util.StringUtils.isNumeric(value) ? Integer.parseInt(value) : APIUtils.LOCK_TIME_OUT;
    }

    /** 重定向请求中的数据中心不存在（或不属于本租户）。 */
    public static boolean isAccountBoolean(HttpServletRequest request, LoginAccount loginAccount) {
        String accountId = loginAccount.getAccountId();
        if (StringUtils.isEmpty(accountId)) {
            return false;
        }
        Account account = AccountUtils.getAccountById(accountId);
        String tenant = RevProxyUtil.getTenantCode(request);
        return account == null || (StringUtils.isNotEmpty(tenant) && !tenant.equalsIgnoreCase(account.getTenantId()));
    }

    /** 登录页的自定义数据（t_bas_login_config）：当前语言的值，withDefault 时缺的项取 zh_CN 的值。 */
    public static Map<String, Object> getCustomDataMapNew(HttpServletRequest request, boolean withDefault) {
        Map<String, Object> result = new HashMap<>(16);
        Account account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        if (account == null) {
            return result;
        }
        String locale = LoginLangUtils.getLoginLanguage(request).name();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
            stmt = conn.prepareStatement("select fkey, fvalue, flocaleid from t_bas_login_config where fis_syn_common = '0' and flocaleid in (?, ?)");
            stmt.setString(1, locale);
            stmt.setString(2, withDefault ? Lang.zh_CN.name() : locale);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (locale.equals(rs.getString(3)) || !result.containsKey(rs.getString(1))) {
                    result.put(rs.getString(1), rs.getString(2));
                }
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() + SPLIT_SIGN + e.getMessage());
        } finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return result;
    }

    // ============================ 短信、手机号 ============================

    /** 每个用户每天可获取验证码的次数（login_sms_daily_limit，默认 10），超过时 success 为 false。 */
    public static Map<String, Object> isAllowSendSms(String accountId, String user) {
        Map<String, Object> result = new HashMap<>(4);
        String value = System.getProperty("login_sms_daily_limit");
        int limit = kd.bos.util.StringUtils.isNumeric(value) ? Integer.parseInt(value) : 10;
        String times = CacheLoginData.getAttribute(SMS_SEND_TIMES_TYPE, accountId + user);
        int count = kd.bos.util.StringUtils.isNumeric(times) ? Integer.parseInt(times) : 0;
        if (count >= limit) {
            result.put("success", false);
            result.put("message", ErrorCodeUtils.getSMSOverTimesError());
            return result;
        }
        CacheLoginData.setAttribute(SMS_SEND_TIMES_TYPE, accountId + user, String.valueOf(count + 1), getSecondsNextDay());
        result.put("success", true);
        return result;
    }

    public static void clearSmsSendTimes(String accountId, String user) {
        CacheLoginData.remove(SMS_SEND_TIMES_TYPE, accountId + user);
    }

    /** 校验 "区号-号码" 形式的手机号，正确时返回空串，否则返回提示。 */
    public static String verifyPhoneNumber(String phone) {
        String msg = ResManager.loadKDString("手机号格式不正确。", "LoginUtils_38", BOS_LOGIN, new Object[0]);
        if (StringUtils.isBlank(phone) || !phone.contains("-")) {
            return msg;
        }
        String area = phone.substring(0, phone.indexOf('-')).trim().replace("+", "");
        String number = phone.substring(phone.indexOf('-') + 1).trim();
        boolean knownArea = false;
        for (String[] code : AREA_CODES) {
            knownArea |= code[0].equals(area);
        }
        if (!knownArea) {
            return ResManager.loadKDString("不支持该国家或地区的手机号。", "LoginUtils_39", BOS_LOGIN, new Object[0]);
        }
        String rule;
        switch (area) {
            case "86":
                rule = "1[3-9]\\d{9}";
                break;
            case "852":
            case "853":
                rule = "\\d{8}";
                break;
            case "886":
                rule = "0?9\\d{8}";
                break;
            default:
                rule = "\\d{5," + (15 - area.length()) + "}";
        }
        return number.matches(rule) ? "" : msg;
    }

    /** 登录页可选的国家/地区区号：{defaultCode, areaCodes:[{code, name}]}。 */
    public static Map<String, Object> getCountryAreaCodes() {
        List<Map<String, String>> list = new ArrayList<>(AREA_CODES.length);
        for (String[] code : AREA_CODES) {
            Map<String, String> item = new LinkedHashMap<>(4);
            item.put("code", code[0]);
            item.put("name", ResManager.loadKDString(code[1], code[2], BOS_LOGIN, new Object[0]));
            list.add(item);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("defaultCode", AREA_CODES[0][0]);
        result.put("areaCodes", list);
        return result;
    }

    // ============================ 云平台 ============================

    /** 从现在到次日 0 点的秒数 */
    public static int getSecondsNextDay() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Long seconds = (cal.getTimeInMillis() - System.currentTimeMillis()) / 1000;
        return seconds.intValue();
    }

    /** 云平台地址 */
    public static String getBaseUrl() {
        String baseConfig = System.getProperty("url");
        if (StringUtils.isEmpty(baseConfig)) {
            baseConfig = "http://api.platform.example/";
        }
        return StringUtils.getPathString(baseConfig);
    }

    public static String getCloudClientId() {
        String cloudId = System.getProperty("clientId");
        if (StringUtils.isEmpty(cloudId)) {
            cloudId = "YOUR_CLIENT_ID";
        }
        return cloudId;
    }

    public static String getClientSecret() {
        String clientSecret = System.getProperty("clientSecret");
        if (StringUtils.isNotEmpty(clientSecret)) {
            clientSecret = Encrypters.decode(clientSecret);
        }
        if (kd.bos.util.StringUtils.isEmpty(clientSecret)) {
            clientSecret = DefaultParameterService.getDefaultValueByKey("client_param");
        }
        return clientSecret;
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
