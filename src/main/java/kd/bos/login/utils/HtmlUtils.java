/*
 * Builds small standalone HTML pages. One is a shared-link-expired notice; the other is a
 * security-check failure page that alerts the message and sends the top window to the application
 * index.
 */
package kd.bos.login.utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 简单提示页面
 */
public class HtmlUtils {

    private static final String BOS_LOGIN = "bos-login";

    /**
     * 分享链接失效页面
     */
    public static String getShareExpiredPage(HttpServletRequest request) {
        String title = ResManager.loadKDString("分享已失效", "HtmlUtils_0", BOS_LOGIN, new Object[0]);
        String text = ResManager.loadKDString("分享链接不存在或已过期，请联系分享人重新分享。", "HtmlUtils_1", BOS_LOGIN, new Object[0]);
        return page(title, "<p>" + escape(text) + "</p>");
    }

    /**
     * CSRF / IP 变化等安全校验失败页面：提示后回到首页重新登录
     */
    public static String getCsrfHtml(HttpServletRequest request, HttpServletResponse response, String msg) {
        String title = ResManager.loadKDString("安全提示", "HtmlUtils_2", BOS_LOGIN, new Object[0]);
        String index = request.getContextPath() + "/index.html";
        // The message is HTML-escaped inside the paragraph but ECMAScript-escaped inside the
        // script string, because each context needs its own escaping; the index path is escaped
        // the same way.
        return page(title, "<p>" + escape(msg) + "</p><script type=\"text/javascript\">alert(\""
                + StringEscapeUtils.escapeEcmaScript(msg == null ? "" : msg) + "\");window.top.location.href=\""
                + StringEscapeUtils.escapeEcmaScript(index) + "\";</script>");
    }

    /**
     * The body is inserted exactly as given, so callers must pass markup that is already escaped;
     * only the title is escaped here.
     */
    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escape(title) + "</title></head><body>"
                + body + "</body></html>";
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml4(text == null ? "" : text);
    }
}
