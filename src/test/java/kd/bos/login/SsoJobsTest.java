package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** Single sign-on jobs (LTPA token, third-party SSO), as a browser calls them through the launcher's server. */
class SsoJobsTest {

    /** The LTPA key of data center 100001 (host data), shared with the outside token issuer. */
    private static final String LTPA_KEY = "Nty+L5xbbrAi1HqZhRzNJCELXq4DYArg";
    private static final long MINUTE = 60_000L;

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

    private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base + url)).build(),
            HttpResponse.BodyHandlers.ofString());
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
}
