// Stand-in for the host platform: a plain HTTP request returning the body text, through Apache httpclient 4.5.
package kd.bos.util;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HttpUtils {

    private static Log logger = LogFactory.getLog(HttpUtils.class);

    /** body: a String, or an object sent as JSON; null for none. Null on failure or a non-2xx status. */
    public static String request(String url, String method, Object body) {
        try {
            RequestBuilder builder = RequestBuilder.create(method.toUpperCase()).setUri(url);
            if (body != null) {
                String text = body instanceof String ? (String) body : JSONUtils.toString(body);
                builder.setEntity(new StringEntity(text, ContentType.APPLICATION_JSON));
            }
            return HttpClientUtils.execute((HttpRequestBase) builder.build(), null, 10000, 60000);
        } catch (IOException | RuntimeException e) {
            logger.error(method + " " + url + " failed", e);
            return null;
        }
    }
}
