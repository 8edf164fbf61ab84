package kd.bos.login;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import org.eclipse.jetty.server.Server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** The launcher's server on a free port and a browser's requests to it (cookies kept per browser and host). */
final class JobsBrowser {

    final Server server;
    final int port;
    /** http://127.0.0.1:port/ierp/ */
    final String base;
    final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    private JobsBrowser(Server server, int port) {
        this.server = server;
        this.port = port;
        this.base = "http://127.0.0.1:" + port + "/ierp/";
    }

    static JobsBrowser startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        return new JobsBrowser(Launcher.start(port), port);
    }

    /** Another browser on the same server. */
    JobsBrowser newBrowser() {
        return new JobsBrowser(server, port);
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** GET of an absolute URL or of a path under base; headers as name, value, ... */
    HttpResponse<String> get(String url, String... headers) throws Exception {
        return client.send(request(url, headers), HttpResponse.BodyHandlers.ofString());
    }

    byte[] getBytes(String url, String... headers) throws Exception {
        return client.send(request(url, headers), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    private HttpRequest request(String url, String... headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base + url));
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return builder.build();
    }

    String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse(null);
    }

    /** The login page's password login (RSA-encrypted password) at data center 100001. */
    JSONObject login(String user, String password, Map<String, String> extra) throws Exception {
        String accessKey = "k" + System.nanoTime();
        JSONObject key = JSON.parseObject(get("auth/apiInterface/getPublicKey.do?accessKey=" + accessKey).body());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key.getString("publicKey")))));
        Map<String, String> form = new LinkedHashMap<>(extra);
        form.put("user", user);
        form.put("accessKey", accessKey);
        form.put("password", Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8))));
        String body = form.entrySet().stream().map(e -> e.getKey() + "=" + encode(e.getValue())).collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "auth/login.do"))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return JSON.parseObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** The KERPSESSIONID cookie this browser holds for the URL's host. */
    String sessionId(String url) {
        return ((CookieManager) client.cookieHandler().get()).getCookieStore().get(URI.create(url)).stream()
            .filter(c -> "KERPSESSIONID".equals(c.getName())).findFirst().map(c -> c.getValue()).orElse(null);
    }
}
