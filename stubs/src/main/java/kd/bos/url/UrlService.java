// Stand-in for the host platform: the external URLs of this host (settings domain.contextUrl, imageServer.url).
package kd.bos.url;

import kd.bos.session.SystemPropertyUtils;

public class UrlService {

    /** Setting domain.contextUrl without a trailing slash, else http://localhost:&lt;server.port&gt;/ierp. */
    public static String getDomainContextUrl() {
        String url = SystemPropertyUtils.getProptyByTenant("domain.contextUrl", null);
        if (url == null || url.trim().isEmpty()) {
            String port = SystemPropertyUtils.getProptyByTenant("server.port", null);
            url = "http://localhost:" + (port == null ? "8080" : port) + "/ierp";
        }
        return trim(url);
    }

    /** Setting &lt;tenantCode&gt;_domain.contextUrl, else getDomainContextUrl(). */
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        String url = SystemPropertyUtils.getProptyByTenant("domain.contextUrl", tenantCode);
        return url == null || url.trim().isEmpty() ? getDomainContextUrl() : trim(url);
    }

    /** path on the file server (setting imageServer.url, else the domain URL); absolute URLs stay as they are. */
    public static String getImageFullUrl(String path) {
        if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
            return path;
        }
        String base = SystemPropertyUtils.getProptyByTenant("imageServer.url", null);
        base = base == null || base.trim().isEmpty() ? getDomainContextUrl() : trim(base);
        if (path == null || path.isEmpty()) {
            return base + "/";
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    private static String trim(String url) {
        String u = url.trim();
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }
}
