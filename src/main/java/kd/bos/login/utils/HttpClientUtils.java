/*
 * Offers a form POST that delegates to the SMS sender's HTTP code, and a GET download that streams
 * the response body into a file. The download uses a 5-second connect timeout and a 60-second read
 * timeout.
 */
package kd.bos.login.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.sms.impl.KDSMSSender;

/**
 * HTTP 客户端工具
 */
public class HttpClientUtils {

    private static Log logger = LogFactory.getLog(HttpClientUtils.class);

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * 表单 POST，返回响应文本（非 200 时为空串）；与短信发送使用同一实现（含代理设置）
     */
    public static String post(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        return KDSMSSender.post(url, header, body);
    }

    /**
     * 下载文件到指定路径（自动建父目录），非 200 响应返回 null
     */
    public static File download(String url, String path) throws IOException {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(READ_TIMEOUT).build();
        // A fresh client is built for each call, and try-with-resources closes both the client and
        // the response.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            HttpEntity entity = response.getEntity();
            // A non-200 status or a missing body is logged, and its entity is drained before null
            // is returned, so callers must check for null rather than catch an exception.
            if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
                logger.info("download failed, status=" + response.getStatusLine().getStatusCode() + ", url=" + url);
                EntityUtils.consumeQuietly(entity);
                return null;
            }
            File file = new File(path);
            // The absolute path is used so that a bare file name still gets its working-directory
            // parent; a failed mkdirs is reported as an IOException.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("cannot create directory " + parent);
            }
            try (InputStream in = entity.getContent()) {
                // REPLACE_EXISTING overwrites any earlier download at the same path.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file;
        }
    }
}
