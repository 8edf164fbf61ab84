package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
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
import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Launcher;
import kd.bos.login.utils.LoginUtils;

/** The jobs of the start, as a browser calls them through the launcher's server. */
class LoginJobsTest {

    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = Launcher.start(port);
        base = "http://127.0.0.1:" + port + "/ierp/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpClient browser() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private static HttpResponse<String> get(HttpClient client, String path, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path));
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject login(HttpClient client, String user, String password, Map<String, String> extra) throws Exception {
        String accessKey = "k" + System.nanoTime();
        JSONObject key = JSON.parseObject(get(client, "auth/apiInterface/getPublicKey.do?accessKey=" + accessKey).body());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key.getString("publicKey")))));
        Map<String, String> form = new LinkedHashMap<>(extra);
        form.put("user", user);
        form.put("accessKey", accessKey);
        form.put("password", Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8))));
        String body = form.entrySet().stream()
            .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "auth/login.do"))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return JSON.parseObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void protectedPageWithoutSessionGoesToLoginPage() throws Exception {
        HttpClient client = browser();
        HttpResponse<String> page = get(client, "index.html");
        assertEquals(302, page.statusCode());
        assertTrue(page.headers().firstValue("Location").get().contains("login.html?redirect="));
        JSONObject ajax = JSON.parseObject(get(client, "index.html", "X-Requested-With", "XMLHttpRequest").body());
        assertEquals(100, ajax.getIntValue("error_code"));
        assertEquals(false, ajax.getBoolean("success"));
        HttpResponse<String> loginPage = get(client, "login.html");
        assertEquals(200, loginPage.statusCode());
        assertTrue(loginPage.body().contains("auth/login.do"));
    }

    @Test
    void passwordLoginThenLogout() throws Exception {
        HttpClient client = browser();
        JSONObject ok = login(client, "administrator", "Admin@123456", Map.of());
        assertEquals("0", ok.getString("errorcode"), ok.toJSONString());
        assertNotNull(ok.getString("RedirectURL"));
        String sessionId = ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies().stream()
            .filter(c -> "KERPSESSIONID".equals(c.getName())).findFirst().get().getValue();

        HttpResponse<String> portal = get(client, "index.html");
        assertEquals(302, portal.statusCode());
        assertTrue(get(client, portal.headers().firstValue("Location").get().substring(base.length())).body().contains("Signed in"));
        String page = get(client, "reports/today").body();
        assertTrue(page.contains("Signed in as Administrator (1)"), page);

        HttpResponse<String> logout = get(client, "auth/logout.do");
        assertEquals(302, logout.statusCode());
        assertTrue(logout.headers().firstValue("Location").get().endsWith("login.html"));
        assertEquals(null, LoginUtils.getUserIdFromSession(sessionId, true));
        HttpResponse<String> after = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "index.html"))
            .header("Cookie", "KERPSESSIONID=" + sessionId).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, after.statusCode());
        int logs = DB.query(DBRoute.base, "select count(*) from t_log_app where fuserid = ?", new Object[] {"1"},
            rs -> rs.next() ? rs.getInt(1) : 0);
        assertTrue(logs >= 2, "login and logout logs: " + logs);
    }

    @Test
    void wrongPasswordsAskForCaptchaThenLock() throws Exception {
        HttpClient client = browser();
        JSONObject empty = login(client, "", "x", Map.of());
        assertEquals("用户名或密码错误。", empty.getString("description"), empty.toJSONString());
        for (int i = 1; i <= 3; i++) {
            JSONObject wrong = login(client, "demo", "Wrong@0000", Map.of());
            assertTrue(wrong.getString("description").startsWith("用户名或密码错误。已连续输错" + i + "次"), wrong.toJSONString());
        }
        JSONObject needCode = login(client, "demo", "Wrong@0000", Map.of());
        assertEquals(true, needCode.getBoolean("needVerifyCode"), needCode.toJSONString());

        JSONObject captcha = JSON.parseObject(get(client, "auth/getVerifyCode.do").body());
        String content = captcha.getString("content");
        assertNotNull(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(content.substring(content.indexOf(',') + 1)))));
        JSONObject badCode = login(client, "demo", "Wrong@0000",
            Map.of("verifyCodeToken", captcha.getString("verifyCodeToken"), "verifyCode", "----"));
        assertEquals(true, badCode.getBoolean("needVerifyCode"), badCode.toJSONString());

        JSONObject last = null;
        for (int i = 4; i <= 5; i++) {
            JSONObject code = JSON.parseObject(get(client, "auth/getVerifyCode.do").body());
            String token = code.getString("verifyCodeToken");
            last = login(client, "demo", "Wrong@0000",
                Map.of("verifyCodeToken", token, "verifyCode", CacheLoginData.getAttribute("login_verifycode", token)));
        }
        assertTrue(last.getString("description").contains("锁定"), last.toJSONString());
        JSONObject code = JSON.parseObject(get(client, "auth/getVerifyCode.do").body());
        String token = code.getString("verifyCodeToken");
        JSONObject locked = login(client, "demo", "Demo@123456",
            Map.of("verifyCodeToken", token, "verifyCode", CacheLoginData.getAttribute("login_verifycode", token)));
        assertTrue(locked.getString("description").contains("锁定"), locked.toJSONString());
    }
}
