/*
 * Contract for a third-party SSO plugin. callTrdSSOLogin sends the browser to the external login;
 * getTrdSSOAuth later checks the callback and returns the user lookup type and value. The default
 * getERPCallback builds the return address from the proxy-aware context path, and getSSOAccount
 * lets a plugin name the data center.
 */
package kd.bos.login.thirdauth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.util.RevProxyUtil;

/**
 * 第三方单点登录插件（数据中心配置的 ssoPlugin），按类名取得实例。
 */
public interface ThirdSSOAuthHandler {

    /**
     * 跳转到第三方登录页，登录后回到 gotoURL。
     */
    void callTrdSSOLogin(HttpServletRequest request, HttpServletResponse response, String gotoURL);

    /**
     * 第三方回调时校验身份，成功时带出用于查找系统用户的类型和值。
     */
    UserAuthResult getTrdSSOAuth(HttpServletRequest request, HttpServletResponse response);

    /**
     * 第三方登录完成后回到系统的地址：默认是单点登录回调 auth/thirdSSO/callbackTrdSSO.do，
     * 带上租户和数据中心。
     */
    default String getERPCallback(HttpServletRequest request, String tenantId, String accountId) {
        String contextPath = RevProxyUtil.getURLContextPath(request);
        StringBuilder url = new StringBuilder(contextPath == null ? "" : contextPath);
        // Adds '/' only when it is missing, so "/ierp" and "/ierp/" both give
        // "/ierp/auth/thirdSSO/callbackTrdSSO.do?tenantNo=...". A null or empty context path gives
        // "/auth/...".
        if (url.length() == 0 || url.charAt(url.length() - 1) != '/') {
            url.append('/');
        }
        url.append("auth/thirdSSO/callbackTrdSSO.do?tenantNo=").append(encode(tenantId))
                .append("&accountId=").append(encode(accountId));
        return url.toString();
    }

    /**
     * 插件从请求中识别出的数据中心 id；默认不识别，返回 null 时按租户查找数据中心。
     */
    default String getSSOAccount(HttpServletRequest request) {
        return null;
    }

    /**
     * A null id becomes an empty query value rather than the text "null". UTF-8 is a standard
     * charset, so the catch is not reached in practice.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
