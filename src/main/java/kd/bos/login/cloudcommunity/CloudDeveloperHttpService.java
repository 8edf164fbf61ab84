/*
 * Sends HTTP requests to the cloud community service with Apache HttpClient and returns the
 * response body as UTF-8 text. Both public methods build a request and pass it to execute, which
 * applies the timeouts, runs the request and checks the status.
 */
package kd.bos.login.cloudcommunity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 云社区开放接口的 HTTP 调用：表单 POST 和带访问令牌的 GET，返回响应体；非 2xx 状态抛 IOException。
 */
class CloudDeveloperHttpService {

    /**
     * Milliseconds, used for both the connect and the socket timeout, so a stalled call gives up
     * after 10 seconds at either stage.
     */
    private static final int TIMEOUT = 10000;

    private CloudDeveloperHttpService() {
    }

    public static String sendPostRequest(String url, Map<String, String> form) throws IOException {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        // Form fields are URL-encoded as UTF-8 in the map's iteration order.
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return execute(post);
    }

    public static String sendGetRequest(String url, String accessToken) throws IOException {
        HttpGet get = new HttpGet(url);
        get.setHeader("Authorization", "Bearer " + accessToken);
        return execute(get);
    }

    private static String execute(HttpRequestBase request) throws IOException {
        request.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build());
        // A new client is created per call, and try-with-resources closes both the response and
        // the client even when the status check throws.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check; a response with no entity counts as an
            // empty string.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                // Example: a 302 or a 500 throws. The message carries only the URL path, so query
                // parameters are left out.
                throw new IOException("HTTP " + status + " from " + request.getURI().getPath());
            }
            return body;
        }
    }
}
