/*
 * Drives LTPA token login and two third-party SSO paths over HTTP against one shared server, and
 * checks the resulting sessions. ltpaToken builds tokens the way an outside issuer would, so
 * valid, expired, wrongly keyed, mismatched and malformed tokens can be tried. The third-party
 * tests run inside withSsoSettings, which points data center 100002's SSO settings at this
 * server's port and reverts the system properties afterwards. Requests sent to spBase with the
 * tenantCode header reach data center 100002, while base reaches 100001. sessionAccount reads
 * which data center a browser's spBase session belongs to.
 */
package kd.bos.login;

import static kd.bos.login.JobsBrowser.encode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.session.SessionDAOFactory;

/**
 * Single sign-on jobs (LTPA token, third-party SSO), as a browser calls them through the launcher's server. For
 * third-party SSO the server is data center 100001 (tenant demo) at 127.0.0.1 and, as host "localhost" with header
 * tenantCode=sso, data center 100002, which signs its users in through 100001.
 */
class SsoJobsTest {

    /** The LTPA key of data center 100001 (host data), shared with the outside token issuer. */
    private static final String LTPA_KEY = "Nty+L5xbbrAi1HqZhRzNJCELXq4DYArg";
    /**
     * One minute in milliseconds; token times are built as now plus or minus multiples of it.
     */
    private static final long MINUTE = 60_000L;

    private static JobsBrowser server;
    private static String base;
    private static String spBase;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
        // Root URL of data center 100001; the tests append paths to it directly, so it ends with a
        // slash.
        base = server.base;
        // Same server and port under host name localhost, so cookies for the two data centers are
        // kept apart by host.
        spBase = "http://localhost:" + server.port + "/ierp/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.server.stop();
    }

    /** An LTPA token as an outside issuer builds it: header, creation, expiry, user, SHA-1 over them and the key. */
    private static String ltpaToken(String user, long from, long to, String key) throws Exception {
        // Layout: four header bytes 0 to 3, creation and expiry as uppercase hex seconds, the user
        // in UTF-8, then a 20-byte SHA-1, all Base64-encoded.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 1, 2, 3});
        // Milliseconds are cut to whole seconds before hex encoding; e.g. from = 4,096,000 ms
        // gives 4096 s and the text "1000".
        out.write(Long.toHexString(from / 1000).toUpperCase().getBytes(StandardCharsets.US_ASCII));
        out.write(Long.toHexString(to / 1000).toUpperCase().getBytes(StandardCharsets.US_ASCII));
        out.write(user.getBytes(StandardCharsets.UTF_8));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The digest covers every byte written so far, i.e. the header, both times and the user,
        // before the signature is appended.
        sha1.update(out.toByteArray());
        // digest(input) first adds the decoded key bytes and then finishes, so the hash is SHA-1
        // over the token body followed by the key.
        out.write(sha1.digest(Base64.getDecoder().decode(key)));
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static HttpResponse<String> ltpaLogin(JobsBrowser browser, String token, String user) throws Exception {
        // Both the token and the redirect are URL-encoded because Base64 can contain +, / and =.
        return browser.get("auth/ltpaTokenSSO/ltpaTokenLogin.do?token=" + encode(token) + "&user=" + user
            + "&redirect=" + encode(base + "reports/today"));
    }

    @Test
    void ltpaTokenLogsTheUserIn() throws Exception {
        long now = System.currentTimeMillis();
        JobsBrowser browser = server.newBrowser();
        HttpResponse<String> login = ltpaLogin(browser, ltpaToken("13800000001", now - MINUTE, now + 30 * MINUTE, LTPA_KEY),
            "13800000001");
        // A valid token answers with a redirect to exactly the requested redirect URL, and the
        // browser's session then shows administrator.
        assertEquals(302, login.statusCode(), login.body());
        assertEquals(base + "reports/today", browser.location(login));
        String page = browser.get("reports/today").body();
        assertTrue(page.contains("Signed in as Administrator (1)"), page);
    }

    @Test
    void badOrExpiredLtpaTokenLogsNobodyIn() throws Exception {
        long now = System.currentTimeMillis();
        String otherKey = Base64.getEncoder().encodeToString("another key".getBytes(StandardCharsets.UTF_8));
        // Each row is a token and the user parameter: signed with another key, expired a minute
        // ago, issued for another user, and not a token at all.
        String[][] tries = {
            {ltpaToken("13800000001", now - MINUTE, now + 30 * MINUTE, otherKey), "13800000001"},
            {ltpaToken("13800000001", now - 60 * MINUTE, now - MINUTE, LTPA_KEY), "13800000001"},
            {ltpaToken("13800000002", now - MINUTE, now + 30 * MINUTE, LTPA_KEY), "13800000001"},
            {"not-a-token", "13800000001"}};
        for (String[] attempt : tries) {
            JobsBrowser browser = server.newBrowser();
            // The login call redirects even when it fails, so success is judged only by whether
            // the report page is then reachable.
            assertEquals(302, ltpaLogin(browser, attempt[0], attempt[1]).statusCode());
            HttpResponse<String> page = browser.get("reports/today");
            // Without a session the report page redirects to login.html.
            assertEquals(302, page.statusCode(), page.body());
            assertTrue(browser.location(page).contains("login.html"));
        }
    }

    /** Points data center 100002's SSO settings at this test's port, runs the job, puts them back. */
    private static void withSsoSettings(ThrowingRunnable job) throws Exception {
        // Keeps the current trusted-address setting so the finally block can put it back.
        String trusted = System.getProperty("openapi.ssoip.sso_sp");
        System.setProperty("openapi.ssoip.sso_sp", "localhost:" + server.port);
        System.setProperty("domain.contextUrl", spBase);
        // Row 1 of t_bas_thirdssoconfig gets base without its trailing slash as furl, the address
        // of the data center 100002 signs in through.
        DB.execute(DBRoute.base, "update t_bas_thirdssoconfig set furl = ? where fid = 1",
            new Object[] {base.substring(0, base.length() - 1)});
        try {
            job.run();
        } finally {
            System.setProperty("openapi.ssoip.sso_sp", trusted);
            // Unlike sso_sp, domain.contextUrl is cleared rather than restored, since it is set
            // here without saving a prior value.
            System.clearProperty("domain.contextUrl");
        }
    }

    /**
     * Lets the SSO lambdas throw checked exceptions, which Runnable does not allow.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static String sessionAccount(JobsBrowser browser) {
        // Looks up the session whose id the browser holds for spBase, the localhost cookie, and
        // reads its accountId attribute.
        return SessionDAOFactory.getSessionDAO(browser.sessionId(spBase)).getAttribute("accountId");
    }

    @Test
    void thirdPartySsoThroughTheFilterPlugin() throws Exception {
        withSsoSettings(() -> {
            JobsBrowser browser = server.newBrowser();
            // data center 100002's page without a session: its SSO plug-in sends the browser to the other data center
            HttpResponse<String> page = browser.get(spBase + "reports/today", "tenantCode", "sso");
            assertEquals(302, page.statusCode(), page.body());
            String location = browser.location(page);
            assertTrue(location.startsWith(base + "login.html?redirect="), location);
            // Takes everything after "redirect=", which is 9 characters long, and URL-decodes it
            // to get the return address.
            String back = URLDecoder.decode(location.substring(location.indexOf("redirect=") + 9), StandardCharsets.UTF_8);
            assertTrue(back.startsWith(spBase) && back.contains("app_client_id=sso_sp") && back.contains("response_code=code"), back);

            // signing in there sends the browser back with a one-time code
            JSONObject ok = browser.login("administrator", "Admin@123456", Map.of("redirect", back));
            // String.valueOf turns a missing RedirectURL into "null", so the next assertion fails
            // with the JSON shown instead of a NullPointerException.
            String withCode = String.valueOf(ok.getString("RedirectURL"));
            assertTrue(withCode.startsWith(back + "&code="), ok.toJSONString());
            // Logs out of 100001, so the step back at 100002 has to rely on the code alone.
            browser.get("auth/logout.do");

            // back at data center 100002 the plug-in trades the code for the user: a session of 100002
            HttpResponse<String> home = browser.get(withCode, "tenantCode", "sso");
            assertEquals(302, home.statusCode(), home.body());
            // The code is exchanged for a 100002 session, and the browser is sent to 100002's root
            // with a formId parameter.
            assertTrue(browser.location(home).startsWith(spBase + "?formId="));
            assertEquals("100002", sessionAccount(browser));
            assertTrue(browser.get(spBase + "reports/today", "tenantCode", "sso").body().contains("Signed in as Administrator (1)"));
            // the code was used up
            JobsBrowser other = server.newBrowser();
            // A fresh browser presenting the same code is sent to the 100001 login page again, as
            // if it had no code.
            assertTrue(other.location(other.get(withCode, "tenantCode", "sso")).startsWith(base + "login.html?redirect="));
        });
    }

    @Test
    void thirdPartySsoCallbackWithAnAuthorizationCode() throws Exception {
        withSsoSettings(() -> {
            JobsBrowser browser = server.newBrowser();
            // The authorize call needs a signed-in user at 100001, so this login has to come
            // first.
            assertEquals("0", browser.login("administrator", "Admin@123456", Map.of()).getString("errorcode"));
            // data center 100001 authorizes app sso_sp for its signed-in user: a code, sent to 100002's SSO callback
            String callback = spBase + "auth/thirdSSO/callbackTrdSSO.do?tenantNo=sso&app_client_id=sso_sp&thirdAccountId=100001";
            HttpResponse<String> authorized = browser.get("auth/authorize.do?app_client_id=sso_sp&redirect_uri=" + encode(callback));
            assertEquals(302, authorized.statusCode(), authorized.body());
            // The code is appended to the given callback as &code=, and the callback's own
            // parameters name tenant sso, app sso_sp and account 100001.
            String withCode = browser.location(authorized);
            assertTrue(withCode.startsWith(callback + "&code="), withCode);
            browser.get("auth/logout.do");

            // Following the callback after logging out of 100001 still signs in, because the code
            // alone identifies the user.
            HttpResponse<String> signedIn = browser.get(withCode);
            assertEquals(302, signedIn.statusCode(), signedIn.body());
            assertEquals(spBase + "index.html", browser.location(signedIn));
            assertEquals("100002", sessionAccount(browser));
            // a code is good once
            JSONObject used = JSON.parseObject(server.newBrowser().get(withCode).body());
            // A second use of the code is refused with a message that the account does not exist.
            assertEquals("您的账号在系统中不存在。", used.getString("description"), used.toJSONString());
        });
    }

    @Test
    void ssoPluginThatAuthenticatesNobodyOnlyShowsItsLoginPage() throws Exception {
        // With this plug-in set, a page without a session redirects to the bare login.html, with
        // no redirect parameter.
        System.setProperty("demo_svc_login_session_sso_plugin", "kd.bos.login.demo.DemoSSO");
        try {
            JobsBrowser browser = server.newBrowser();
            HttpResponse<String> page = browser.get("reports/today");
            assertEquals(302, page.statusCode(), page.body());
            assertEquals(base + "login.html", browser.location(page));
        } finally {
            // Cleared in finally so other tests run without the plug-in.
            System.clearProperty("demo_svc_login_session_sso_plugin");
        }
    }
}
