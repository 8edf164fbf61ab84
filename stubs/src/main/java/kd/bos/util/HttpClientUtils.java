// Stand-in for the host platform: outbound HTTP (GET, form POST, JSON POST) through Apache httpclient 4.5.
package kd.bos.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Each call returns the response body, or null when the status is not 2xx. get and postAppJson report
 * network failures as null (logged); post and postjson throw them.
 */
public class HttpClientUtils {

    private static Log logger = LogFactory.getLog(HttpClientUtils.class);

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;

    public static String get(String url) {
        return get(url, null);
    }

    public static String get(String url, Map<String, Object> params) {
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                params.forEach((k, v) -> builder.addParameter(k, v == null ? "" : String.valueOf(v)));
            }
            return execute(new HttpGet(builder.build()), null, CONNECT_TIMEOUT, READ_TIMEOUT);
        } catch (IOException | URISyntaxException e) {
            logger.error("GET " + url + " failed", e);
            return null;
        }
    }

    /** Form POST (application/x-www-form-urlencoded). */
    public static String post(String url, Map header, Map body) throws IOException {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<>();
        if (body != null) {
            for (Object e : body.entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
                pairs.add(new BasicNameValuePair(String.valueOf(entry.getKey()),
                        entry.getValue() == null ? "" : String.valueOf(entry.getValue())));
            }
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return execute(post, header, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
        return execute(post, header, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    public static String postAppJson(String url, Map header, Map<String, Object> body) {
        return postAppJson(url, header, body, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    /** JSON POST of the body map; timeouts in milliseconds. */
    public static String postAppJson(String url, Map header, Map<String, Object> body, int connectTimeout, int readTimeout) {
        try {
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(JSONUtils.toString(body), ContentType.APPLICATION_JSON));
            return execute(post, header, connectTimeout, readTimeout);
        } catch (IOException e) {
            logger.error("POST " + url + " failed", e);
            return null;
        }
    }

    static String execute(HttpRequestBase request, Map<?, ?> header, int connectTimeout, int readTimeout)
            throws IOException {
        request.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        if (header != null) {
            header.forEach((k, v) -> {
                if (k != null && v != null) {
                    request.setHeader(String.valueOf(k), String.valueOf(v));
                }
            });
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String text = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                logger.info(request.getMethod() + " " + request.getURI() + " returned " + status + ": " + text);
                return null;
            }
            return text;
        }
    }
}
