package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Launcher;
import kd.bos.session.SessionDAOFactory;

/** Single sign-on jobs (LTPA token, third-party SSO), as a browser calls them through the launcher's server. */
class SsoJobsTest {

    /** The LTPA key of data center 100001 (host data), shared with the outside token issuer. */
    private static final String LTPA_KEY = "Nty+L5xbbrAi1HqZhRzNJCELXq4DYArg";
    private static final long MINUTE = 60_000L;

    private static Server server;
    private static int port;
    /** This host as data center 100001 of tenant demo (and SSO identity provider of data center 100002). */
    private static String base;
    /** This host as data center 100002 of tenant sso, under another host name (own cookies). */
    private static String spBase;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = Launcher.start(port);
        base = "http://127.0.0.1:" + port + "/ierp/";
        spBase = "http://localhost:" + port + "/ierp/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpClient browser() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private static HttpResponse<String> get(HttpClient client, String url, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base + url));
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The password login of the login page (RSA-encrypted password) at data center 100001. */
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
        String body = form.entrySet().stream().map(e -> e.getKey() + "=" + encode(e.getValue())).collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "auth/login.do"))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return JSON.parseObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    private static String sessionAccount(HttpClient client, String url) {
        String sessionId = ((CookieManager) client.cookieHandler().get()).getCookieStore().get(URI.create(url)).stream()
            .filter(c -> "KERPSESSIONID".equals(c.getName())).findFirst().get().getValue();
        return SessionDAOFactory.getSessionDAO(sessionId).getAttribute("accountId");
    }

    /** Points data center 100002's SSO settings at this test's port, runs the job, puts them back. */
    private static void withSsoSettings(ThrowingRunnable job) throws Exception {
        String trusted = System.getProperty("openapi.ssoip.sso_sp");
        String domain = System.getProperty("domain.contextUrl");
        System.setProperty("openapi.ssoip.sso_sp", "localhost:" + port);
        System.setProperty("domain.contextUrl", spBase);
        DB.execute(DBRoute.base, "update t_bas_thirdssoconfig set furl = ? where fid = 1",
            new Object[] {base.substring(0, base.length() - 1)});
        try {
            job.run();
        } finally {
            System.setProperty("openapi.ssoip.sso_sp", trusted);
            if (domain == null) {
                System.clearProperty("domain.contextUrl");
            } else {
                System.setProperty("domain.contextUrl", domain);
            }
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** An LTPA token as an outside issuer builds it: header, creation, expiry, user, SHA-1 over them and the key. */
    private static String ltpaToken(String user, long from, long to, String key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 1, 2, 3});
        out.write(Long.toHexString(from / 1000).toUpperCase().getBytes(StandardCharsets.US_ASCII));
        out.write(Long.toHexString(to / 1000).toUpperCase().getBytes(StandardCharsets.US_ASCII));
        out.write(user.getBytes(StandardCharsets.UTF_8));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(out.toByteArray());
        out.write(sha1.digest(Base64.getDecoder().decode(key)));
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static HttpResponse<String> ltpaLogin(HttpClient client, String token, String user) throws Exception {
        return get(client, "auth/ltpaTokenSSO/ltpaTokenLogin.do?token=" + encode(token) + "&user=" + user
            + "&redirect=" + encode(base + "reports/today"));
    }

    @Test
    void ltpaTokenLogsTheUserIn() throws Exception {
        long now = System.currentTimeMillis();
        HttpClient client = browser();
        HttpResponse<String> login = ltpaLogin(client, ltpaToken("13800000001", now - MINUTE, now + 30 * MINUTE, LTPA_KEY),
            "13800000001");
        assertEquals(302, login.statusCode(), login.body());
        assertEquals(base + "reports/today", login.headers().firstValue("Location").get());
        String page = get(client, "reports/today").body();
        assertTrue(page.contains("Signed in as Administrator (1)"), page);
    }

    @Test
    void badOrExpiredLtpaTokenLogsNobodyIn() throws Exception {
        long now = System.currentTimeMillis();
        String otherKey = Base64.getEncoder().encodeToString("another key".getBytes(StandardCharsets.UTF_8));
        String[][] tries = {
            {ltpaToken("13800000001", now - MINUTE, now + 30 * MINUTE, otherKey), "13800000001"},
            {ltpaToken("13800000001", now - 60 * MINUTE, now - MINUTE, LTPA_KEY), "13800000001"},
            {ltpaToken("13800000002", now - MINUTE, now + 30 * MINUTE, LTPA_KEY), "13800000001"},
            {"not-a-token", "13800000001"}};
        for (String[] attempt : tries) {
            HttpClient client = browser();
            HttpResponse<String> login = ltpaLogin(client, attempt[0], attempt[1]);
            assertEquals(302, login.statusCode(), login.body());
            HttpResponse<String> page = get(client, "reports/today");
            assertEquals(302, page.statusCode(), page.body());
            assertTrue(page.headers().firstValue("Location").get().contains("login.html"));
        }
    }

    @Test
    void thirdPartySsoThroughTheFilterPlugin() throws Exception {
        withSsoSettings(() -> {
            HttpClient client = browser();
            // data center 100002's page without a session: its SSO plug-in sends the browser to the other data center
            HttpResponse<String> page = get(client, spBase + "reports/today", "tenantCode", "sso");
            assertEquals(302, page.statusCode(), page.body());
            String location = page.headers().firstValue("Location").get();
            assertTrue(location.startsWith(base + "login.html?redirect="), location);
            String back = URLDecoder.decode(location.substring(location.indexOf("redirect=") + 9), StandardCharsets.UTF_8);
            assertTrue(back.startsWith(spBase) && back.contains("app_client_id=sso_sp") && back.contains("response_code=code"), back);

            // signing in there sends the browser back with a one-time code
            JSONObject ok = login(client, "administrator", "Admin@123456", Map.of("redirect", back));
            String withCode = String.valueOf(ok.getString("RedirectURL"));
            assertTrue(withCode.startsWith(back + "&code="), ok.toJSONString());
            get(client, "auth/logout.do");

            // back at data center 100002 the plug-in trades the code for the user: a session of 100002
            HttpResponse<String> home = get(client, withCode, "tenantCode", "sso");
            assertEquals(302, home.statusCode(), home.body());
            assertTrue(home.headers().firstValue("Location").get().startsWith(spBase + "?formId="));
            assertEquals("100002", sessionAccount(client, spBase));
            assertTrue(get(client, spBase + "reports/today", "tenantCode", "sso").body()
                .contains("Signed in as Administrator (1)"));
            // the code was used up
            HttpResponse<String> again = get(browser(), withCode, "tenantCode", "sso");
            assertTrue(again.headers().firstValue("Location").get().startsWith(base + "login.html?redirect="));
        });
    }

    @Test
    void thirdPartySsoCallbackWithAnAuthorizationCode() throws Exception {
        withSsoSettings(() -> {
            HttpClient client = browser();
            assertEquals("0", login(client, "administrator", "Admin@123456", Map.of()).getString("errorcode"));
            // data center 100001 authorizes app sso_sp for its signed-in user: a code, sent to 100002's SSO callback
            String callback = spBase + "auth/thirdSSO/callbackTrdSSO.do?tenantNo=sso&app_client_id=sso_sp&thirdAccountId=100001";
            HttpResponse<String> authorized = get(client, "auth/authorize.do?app_client_id=sso_sp&redirect_uri=" + encode(callback));
            assertEquals(302, authorized.statusCode(), authorized.body());
            String withCode = authorized.headers().firstValue("Location").get();
            assertTrue(withCode.startsWith(callback + "&code="), withCode);
            get(client, "auth/logout.do");

            HttpResponse<String> signedIn = get(client, withCode);
            assertEquals(302, signedIn.statusCode(), signedIn.body());
            assertEquals(spBase + "index.html", signedIn.headers().firstValue("Location").get());
            assertEquals("100002", sessionAccount(client, spBase));
            // a code is good once; an unknown user or code signs nobody in
            JSONObject used = JSON.parseObject(get(browser(), withCode).body());
            assertEquals("您的账号在系统中不存在。", used.getString("description"), used.toJSONString());
        });
    }

    @Test
    void ssoPluginThatAuthenticatesNobodyOnlyShowsItsLoginPage() throws Exception {
        System.setProperty("demo_svc_login_session_sso_plugin", "kd.bos.login.demo.DemoSSO");
        try {
            HttpResponse<String> page = get(browser(), "reports/today");
            assertEquals(302, page.statusCode(), page.body());
            assertEquals(base + "login.html", page.headers().firstValue("Location").get());
        } finally {
            System.clearProperty("demo_svc_login_session_sso_plugin");
        }
    }
}
