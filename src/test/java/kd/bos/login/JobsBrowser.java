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

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Launcher;
import kd.bos.util.PasswordEncryptUtil;

/**
 * The launcher's server on a free port and a browser's requests to it (cookies kept per browser and host), or an outside
 * caller's (no cookies).
 */
final class JobsBrowser {

    final Server server;
    final int port;
    /** http://127.0.0.1:port/ierp/ */
    final String base;
    final HttpClient client;

    private JobsBrowser(Server server, int port, HttpClient client) {
        this.server = server;
        this.port = port;
        this.base = "http://127.0.0.1:" + port + "/ierp/";
        this.client = client;
    }

    static JobsBrowser startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        return new JobsBrowser(Launcher.start(port), port, keepingCookies());
    }

    private static HttpClient keepingCookies() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /** Another browser on the same server. */
    JobsBrowser newBrowser() {
        return new JobsBrowser(server, port, keepingCookies());
    }

    /** An outside caller of the same server: it keeps no cookies. */
    JobsBrowser newCaller() {
        return new JobsBrowser(server, port, HttpClient.newHttpClient());
    }

    /**
     * A user of the demo account: t_sec_user + t_sec_user_u; the password (if any) stored salted as the host stores it,
     * as of now.
     */
    static void insertUser(long id, String userName, String trueName, String phone, String email, String uid, String password) {
        DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, fname, ftruename, fphone, femail, fuid) values (?, ?, ?, ?, ?, ?, ?)",
            new Object[] {id, userName, userName, trueName, phone, email, uid});
        if (password == null) {
            DB.execute(DBRoute.base, "insert into t_sec_user_u (fid, fusername) values (?, ?)", new Object[] {id, userName});
            return;
        }
        String stored = PasswordEncryptUtil.getEncryptePasswordWithSalt(password, String.valueOf(id));
        DB.execute(DBRoute.base, "insert into t_sec_user_u (fid, fusername, fpassword, fpswhisstr, fpsweffectivedate)"
            + " values (?, ?, ?, ?, CURRENT_TIMESTAMP)", new Object[] {id, userName, stored, stored});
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

    /** POST of the body to an absolute URL or a path under base; headers as name, value, ... */
    HttpResponse<String> post(String url, String contentType, String body, String... headers) throws Exception {
        HttpRequest.Builder builder = builder(url, headers).header("Content-Type", contentType)
            .POST(HttpRequest.BodyPublishers.ofString(body));
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** POST of a form (application/x-www-form-urlencoded), its fields in the map's order. */
    HttpResponse<String> postForm(String url, Map<String, String> form) throws Exception {
        String body = form.entrySet().stream().map(e -> e.getKey() + "=" + encode(e.getValue())).collect(Collectors.joining("&"));
        return post(url, "application/x-www-form-urlencoded", body);
    }

    private HttpRequest request(String url, String... headers) {
        return builder(url, headers).build();
    }

    private HttpRequest.Builder builder(String url, String... headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base + url));
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return builder;
    }

    String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse(null);
    }

    /**
     * accessKey and the password encrypted (RSA) with the public key the server issues for that accessKey, as the login
     * pages send them; the key of data center accountId, or of the default data center where accountId is null.
     */
    Map<String, String> encryptedPassword(String accountId, String password) throws Exception {
        String accessKey = "k" + System.nanoTime();
        String query = (accountId == null ? "" : "accountId=" + accountId + "&") + "accessKey=" + accessKey;
        JSONObject key = JSON.parseObject(get("auth/apiInterface/getPublicKey.do?" + query).body());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key.getString("publicKey")))));
        Map<String, String> form = new LinkedHashMap<>();
        form.put("accessKey", accessKey);
        form.put("password", Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8))));
        return form;
    }

    /** The login page's password login (RSA-encrypted password) at the default data center (100001). */
    JSONObject login(String user, String password, Map<String, String> extra) throws Exception {
        return login(null, user, password, extra);
    }

    /** The password login at data center accountId (its public key, its accountId in the form); null: the default one. */
    JSONObject login(String accountId, String user, String password, Map<String, String> extra) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        if (accountId != null) {
            form.put("accountId", accountId);
        }
        form.putAll(extra);
        form.put("user", user);
        form.putAll(encryptedPassword(accountId, password));
        return JSON.parseObject(postForm("auth/login.do", form).body());
    }

    /** The KERPSESSIONID cookie this browser (not a caller) holds for the URL's host. */
    String sessionId(String url) {
        return ((CookieManager) client.cookieHandler().get()).getCookieStore().get(URI.create(url)).stream()
            .filter(c -> "KERPSESSIONID".equals(c.getName())).findFirst().map(c -> c.getValue()).orElse(null);
    }
}
