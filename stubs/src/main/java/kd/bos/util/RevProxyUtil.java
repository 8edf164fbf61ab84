// Stand-in for the host platform: what a request says behind a reverse proxy (tenant, external base URL).
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

import kd.bos.session.SystemPropertyUtils;

/**
 * Tenant code: request parameter "tenantCode", else header "tenantCode", else setting tenant.code.
 * In this host the tenant code is the tenant id.
 */
public class RevProxyUtil {

    public static String getTenantCode(HttpServletRequest request) {
        String code = request == null ? null : request.getParameter("tenantCode");
        if (StringUtils.isBlank(code) && request != null) {
            code = request.getHeader("tenantCode");
        }
        if (StringUtils.isBlank(code)) {
            code = SystemPropertyUtils.getProptyByTenant("tenant.code", null);
        }
        return code == null ? null : code.trim();
    }

    public static String getTenantId(HttpServletRequest request) {
        return getTenantCode(request);
    }

    /** External base URL with context path and a trailing slash, e.g. http://127.0.0.1:8080/ierp/. */
    public static String getURLContextPath(HttpServletRequest request) {
        String scheme = header(request, "X-Forwarded-Proto", request.getScheme());
        String host = header(request, "X-Forwarded-Host", null);
        if (host == null) {
            int port = request.getServerPort();
            boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
            host = request.getServerName() + (defaultPort || port <= 0 ? "" : ":" + port);
        }
        return addSlash(scheme + "://" + host + request.getContextPath());
    }

    public static String addSlash(String url) {
        if (url == null) {
            return null;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /** The separator to put before one more query parameter of url: "?", "&" or "". */
    public static String getHttpParamCollectFlag(String url) {
        if (url == null || !url.contains("?")) {
            return "?";
        }
        return url.endsWith("?") || url.endsWith("&") ? "" : "&";
    }

    private static String header(HttpServletRequest request, String name, String def) {
        String value = request.getHeader(name);
        if (StringUtils.isBlank(value)) {
            return def;
        }
        return value.contains(",") ? value.substring(0, value.indexOf(',')).trim() : value.trim();
    }
}
