/*
 * Builds and narrows the redirect URLs used during login. The request-based buildRedirectUrl
 * rebuilds the current URL on the reverse-proxy context path, switches it to https when the https
 * header asks for it, folds some mobile.html paths to index.html and turns a leading ierpanchor
 * query parameter into a front-end "#/" route. The String overload does the same anchor rewrite on
 * a finished URL. checkRedirectUrl and securityFilterRedirectUrl narrow a caller-supplied
 * redirect, and the deprecated nocode pair stores and reads a random-code-to-session mapping in
 * CacheLoginData.
 */
package kd.bos.login.utils;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.util.RevProxyUtil;

/**
 * <p> 提供用户登录使用的URL地址解析
 */
public class URLUtils {
    private static final String IERPANCHOR = "ierpanchor=";

    private static Log logger = LogFactory.getLog(URLUtils.class);

    /**
     * 安全检查，获取重定向url
     * 使用 @ 分割
     */
    private static String ATFLAG = "@";

    /**
     * 构造重定向的URL信息
     *
     * @param servletRequest ServletRequest对象
     * @return 重定向URI地址
     */
    public static String buildRedirectUrl(ServletRequest servletRequest) {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String urlFull = request.getRequestURL().toString();
        String contextPath = request.getContextPath() + "/";
        String urlLast = urlFull.substring(urlFull.lastIndexOf(contextPath) + contextPath.length(), urlFull.length());
        // The remaining path is appended to the context URL that RevProxyUtil resolves for this
        // request, not to the raw request host.
        String contextUrl = RevProxyUtil.getURLContextPath(request);

        String requestUrl = contextUrl + urlLast;
        // Only a header value of "1" (any case) triggers the upgrade, and replaceFirst changes
        // only the leading scheme.
        if (!kd.bos.util.StringUtils.isEmpty(requestUrl) && "1".equalsIgnoreCase(request.getHeader("https"))
            && requestUrl.startsWith("http://")) {
            requestUrl = requestUrl.replaceFirst("http:", "https:");
        }

        StringBuilder redirectUri = new StringBuilder();
        String userAgent = request.getHeader("User-Agent");
        // Requests whose User-Agent starts with "Qing" keep their mobile path untouched.
        if((userAgent == null || !userAgent.startsWith("Qing")) && kd.bos.util.StringUtils.isNotEmpty(requestUrl)){
            int segFrom = requestUrl.indexOf("/mobile.html");
            boolean bMobileTest = requestUrl.endsWith("mobile.html");
            if((segFrom>0 && false == bMobileTest)){
                requestUrl = requestUrl.substring(0,segFrom) + "/index.html?";
            }
        }

        redirectUri.append(requestUrl);
        //将查询参数中的ierpanchor转换为前端路由锚点
        String query = request.getQueryString();
        if (kd.bos.util.StringUtils.isNotEmpty(query)) {
            boolean transed = false;
            // Example: query "ierpanchor=form1&a=b" becomes "#/form1&a=b", but only when
            // SecurityUtils.checkXss returns false for "form1".
            if (query.startsWith(IERPANCHOR)) {
                int segFrom = query.indexOf('&');
                if (segFrom > 0) {
                    String anchor = query.substring(IERPANCHOR.length(), segFrom);
                    if (!SecurityUtils.checkXss(anchor)) {
                        query = "#/" + anchor + '&' + query.substring(segFrom + 1);

                        //避免在二维码扫码登录后的重定向地址中有message
                        if (query.contains("kdMessageLogin")) {
                            query = query.substring(0, query.indexOf("&kdMessageLogin"));
                        }
                        transed = true;
                    }
                } else {
                    // With no '&' after the anchor, the value is read through getParameter rather
                    // than cut from the raw query string.
                    String anchor = request.getParameter("ierpanchor");
                    if (kd.bos.util.StringUtils.isNotEmpty(anchor) && !SecurityUtils.checkXss(anchor)) {
                        query = "#/" + anchor;
                        transed = true;
                    }
                }
            }
            // A rewritten query already starts with "#/" and is appended directly, and an
            // untouched query is put back behind "?".
            if (!transed) {
                redirectUri.append("?");
            }
            redirectUri.append(query);
        }
        return redirectUri.toString();
    }

    /**
     * 构造重定向的URL信息
     *
     * @param requestUrl 包含ierpanchor重定向URI
     * @return 重定向URI地址
     */
    public static String buildRedirectUrl(String requestUrl) {
        String url;
        // Example: "a.html?ierpanchor=x" becomes "a.html#/x", and a later "&ierpanchor=x" is
        // turned into "&#/x" by the second replacement.
        if (!requestUrl.contains(IERPANCHOR)) {
            url = requestUrl;
        } else {
            //将ierpanchor替换为锚点形式#/
            url = requestUrl.replaceAll("[?]ierpanchor=", "#/");
            if (url.contains(IERPANCHOR)) {
                url = url.replaceAll(IERPANCHOR, "#/");
            }
            // Both the original and the rewritten URL are logged, prefixed with the "@" marker.
            logger.info(String.format(ATFLAG + "...构造重定向的URL,原始：%s ,处理后:%s .", requestUrl, url));
        }
        return url;
    }

    /**
     * 校验重定向地址的合法性
     *
     * @param request  Http请求
     * @param redirect 重定向url
     * @return 处理后的重定向url
     */
    public static String checkRedirectUrl(HttpServletRequest request, String redirect) {
        // A non-empty redirect that LoginUtils.isSelfEnvironment rejects is replaced by "", while
        // null or empty input is returned as it came.
        if (kd.bos.util.StringUtils.isNotEmpty(redirect)
            && !LoginUtils.isSelfEnvironment(redirect, request)) {
            redirect = "";
        }
        return redirect;
    }

    /**
     *  对重定向的地址进行安全过滤：包含@时只保留@之前的部分。
     * @param redirect 重定向信息，用@分割
     * @return 过滤后的重定向地址
     */
    public static String securityFilterRedirectUrl(String redirect){
        String url = redirect;
        if(kd.bos.util.StringUtils.isNotEmpty(redirect) && redirect.contains(ATFLAG)){
            String[] urlArray = redirect.split(ATFLAG);
            url = urlArray[0];
        }
        return url;
    }

    /**
     * 生成带nocodeCode的url，并缓存code对应的sessionId
     * @param sessionId 会话Id
     * @param url 原始url
     * @param timeOut 缓存超时时间
     * @return 追加nocodeCode后的url
     */
    @Deprecated
    public static String buildNoCodeUrl(String sessionId, String url, long timeOut) {
        // The code is appended with "&", so the given url is expected to already carry a query
        // string.
        String code = StringUtils.randomWord(32);
        url = url + "&nocodeCode=" + code;
        // The code maps to the session id in the "nocode" cache, and the timeout is narrowed to
        // int.
        CacheLoginData.setAttribute("nocode", code, sessionId, (int)timeOut);
        return url;
    }

    /**
     * 无code获取sessionId
     * @param request Http请求
     * @return sessionId
     */
    @Deprecated
    public static String getNoCodeSession(HttpServletRequest request) {
        String code = request.getParameter("nocodeCode");
        // Resolves the session id stored by buildNoCodeUrl for the code in the nocodeCode
        // parameter.
        String sessionId = CacheLoginData.getAttribute("nocode", code);
        return sessionId;
    }

}
