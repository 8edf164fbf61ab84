/*
 * Sends HTTP requests with short timeouts and returns the body text. It also writes browser
 * responses: alert pages that go back one history step, redirects that become JSON for ajax
 * callers, and a reader for the request body. Every HTML or JSON write goes through writeHtml,
 * which writes UTF-8 bytes straight to the output stream and flushes.
 */
package kd.bos.login.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP 请求与页面输出工具
 */
public class HttpUtils {

    private static Log logger = LogFactory.getLog(HttpUtils.class);

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * 发送请求并返回响应文本；非 2xx 响应返回空串
     *
     * @param body 请求体：字符串原样发送，其他对象按 JSON 发送，null 不带请求体
     */
    public static String request(String url, String method, Object body) throws IOException {
        // A null method defaults to GET. The name is upper-cased with the English locale so the
        // result does not depend on the default locale.
        RequestBuilder builder = RequestBuilder.create(method == null ? "GET" : method.toUpperCase(Locale.ENGLISH))
                .setUri(url)
                .setConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).setSocketTimeout(READ_TIMEOUT).build());
        if (body != null) {
            // A String body is sent as it is but still labelled application/json; any other object
            // is serialized through JSONUtils.
            String text = body instanceof String ? (String) body : JSONUtils.toString(body);
            builder.setEntity(new StringEntity(text, ContentType.APPLICATION_JSON));
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(builder.build())) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check, so the entity is consumed even for error
            // responses.
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Any status outside 2xx comes back as an empty string, which callers cannot tell
            // apart from an empty successful body.
            if (status < 200 || status >= 300) {
                logger.info("http " + builder.getMethod() + " " + url + " returned " + status);
                return "";
            }
            return text;
        }
    }

    /**
     * 输出提示页面：弹出消息后返回上一页（设置 Content-Type）
     */
    public static void webAlert(HttpServletResponse response, String message) throws IOException {
        // The content type is set before writeHtml obtains the output stream.
        response.setContentType("text/html;charset=UTF-8");
        writeHtml(response, "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title></title></head><body>"
                + alertScript(message) + "</body></html>");
    }

    /**
     * 只输出提示脚本，不设置响应头（用于异常处理中，输出失败只记日志）
     */
    public static void webAlertNoHeader(HttpServletResponse response, String message) {
        try {
            // A write failure is only logged, so it never propagates to the caller.
            writeHtml(response, alertScript(message));
        } catch (IOException e) {
            logger.error("write alert failed", e);
        }
    }

    /**
     * The message is ECMAScript-escaped so quotes or script tags stay inside the string literal;
     * null becomes an empty alert.
     */
    private static String alertScript(String message) {
        return "<script type=\"text/javascript\">alert(\"" + StringEscapeUtils.escapeEcmaScript(message == null ? "" : message)
                + "\");history.go(-1);</script>";
    }

    private static void writeHtml(HttpServletResponse response, String html) throws IOException {
        OutputStream out = response.getOutputStream();
        out.write(html.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * 重定向：ajax 请求返回 {"RedirectURL": url} 由前端跳转，其余请求直接 302
     */
    public static void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
        // An ajax caller would follow a 302 silently without navigating, so it gets
        // {"RedirectURL": url} with a JSON content type instead.
        if ("XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("RedirectURL", url);
            response.setContentType("application/json;charset=UTF-8");
            writeHtml(response, JSONUtils.toString(map));
        } else {
            response.sendRedirect(url);
        }
    }

    /**
     * 读取请求体文本（UTF-8）
     */
    public static String getBody(HttpServletRequest request) throws IOException {
        // The request input stream can be read only once per request.
        return StreamUtils.streamToString(request.getInputStream());
    }
}
