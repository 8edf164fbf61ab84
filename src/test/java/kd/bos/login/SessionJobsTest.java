/*
 * Checks session ends against a server started once for the class and shared by its tests. The
 * first test shortens the session timeout, keeps the session busy to show that use keeps it alive,
 * then waits for the logout log that expiry writes. The second test checks that one logout writes
 * exactly one log row. The third signs an upgrade-service login with HMAC-SHA256, checks that a
 * bad signature and a reused one are refused, and then ends that session through loginout.do.
 * System properties changed by a test are put back in finally blocks through restore.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.login.utils.LoginUtils;

/** Session end by timeout (not while in use), one log of a logout, and the upgrade service's API login and its log-out. */
class SessionJobsTest {

    private static JobsBrowser server;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        server.server.stop();
    }

    /**
     * Joins each app log row to its localized row and counts only those whose operation name is
     * '登出' for the given user; the id is bound as a String, and an empty result counts as 0.
     */
    private static int logouts(long userId) {
        return DB.query(DBRoute.base, "select count(*) from t_log_app a join t_log_app_l l on l.fid = a.fid"
            + " where a.fuserid = ? and l.fopname = '登出'", new Object[] {String.valueOf(userId)}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void expiredWebSessionIsLoggedOutAndItsCookieNoLongerPasses() throws Exception {
        long id = 91201;
        JobsBrowser.insertUser(id, "timeout", "Time Out", "13900091201", "timeout@example.com", null, "Time@135790");

        JobsBrowser client = server.newBrowser();
        // setProperty returns the previous value, or null if there was none, so restore can put it
        // back after the login and other tests keep their own timeout.
        String timeout = System.setProperty("demo_session.timeout", "2");
        try {
            assertEquals("0", client.login("timeout", "Time@135790", Map.of()).getString("errorcode"));
        } finally {
            restore("demo_session.timeout", timeout);
        }
        // Read before the loop because the checks after expiry need this same id.
        String sessionId = client.sessionId(server.base);
        // a session in use outlives its timeout
        for (int i = 0; i < 8; i++) {
            // Eight requests 500 ms apart keep the session in use for about 4 s.
            assertTrue(client.get("reports/today").body().contains("Signed in as Time Out (91201)"));
            Thread.sleep(500);
        }
        assertEquals(0, logouts(id));

        // The log appears some time after the last request, so this polls every 200 ms and stops
        // at the first row or after 10 s.
        long until = System.currentTimeMillis() + 10_000;
        while (logouts(id) == 0 && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertEquals(1, logouts(id), "the timeout-logout log");
        // Once expired, the session id no longer maps to any user.
        assertNull(LoginUtils.getUserIdFromSession(sessionId, false));
        // A fresh caller that sends the old cookie is redirected instead of getting the page.
        assertEquals(302, server.newCaller().get("reports/today", "Cookie", "KERPSESSIONID=" + sessionId).statusCode());
    }

    @Test
    void logoutIsLoggedOnce() throws Exception {
        long id = 91202;
        JobsBrowser.insertUser(id, "logoutonce", "Logout Once", "13900091202", "logoutonce@example.com", null, "Once@135790");
        JobsBrowser client = server.newBrowser();
        assertEquals("0", client.login("logoutonce", "Once@135790", Map.of()).getString("errorcode"));
        assertEquals(302, client.get("auth/logout.do").statusCode());
        // Exactly 1, not merely at least 1, so a second log row from one logout would fail here.
        assertEquals(1, logouts(id));
    }

    private static void restore(String key, String value) {
        // System.setProperty throws on a null value, so a property that had no previous value is
        // cleared instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    void upgradeServiceLogsInWithSignedTimeStampThenLogsOut() throws Exception {
        JobsBrowser caller = server.newCaller();
        String body = new JSONObject().fluentPut("accountId", "100001").fluentPut("tenantid", "demo").toJSONString();
        // The key is placed in demo_mc_auth_login_appVal and the same key signs the request, so
        // both sides compute the same HMAC.
        String secret = System.setProperty("demo_mc_auth_login_appVal", "Upgrade@Secret1");
        try {
            String time = String.valueOf(System.currentTimeMillis());
            String sign = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, "Upgrade@Secret1")
                .hmacHex("accountId=100001&tenantid=demo&timeStamp=" + time);
            // a refused login answers with the error twice (login4Upgrade writes it and throws it on to upgradeLogin)
            String bad = caller.post("api/upgradeLogin.do", "application/json", body,
                "timeStamp", time, "contentSign", sign.substring(1) + "0").body();
            // The tampered sign drops the first hex digit and appends "0", which keeps its length
            // of 64 characters but changes its value.
            assertTrue(bad.startsWith("{\"status\":false,\"errorCode\":\"400\",\"message\":\"contentSign is null or contentSign is not correct.\""), bad);
            JSONObject login = JSON.parseObject(caller.post("api/upgradeLogin.do", "application/json", body,
                "timeStamp", time, "contentSign", sign).body());
            String token = login.getJSONObject("data").getString("access_token");
            assertNotNull(token, login.toJSONString());
            // The returned access token is itself a session id, and that session's user is "0".
            assertEquals("0", LoginUtils.getUserIdFromSession(token, false));
            String again = caller.post("api/upgradeLogin.do", "application/json", body, "timeStamp", time, "contentSign", sign).body();
            // The same timestamp and sign sent again are refused with the sign quoted, so each
            // signature logs in only once.
            assertTrue(again.startsWith("{\"status\":false,\"errorCode\":\"400\",\"message\":\"" + sign + "sign is used.\""), again);

            // loginout.do is behind the filter: the caller comes with the session cookie the login answered with
            assertEquals(token, login.getJSONObject("data").getString("KERPSESSIONID"));
            // The token goes both in the JSON body and as the KERPSESSIONID cookie.
            JSONObject out = JSON.parseObject(caller.post("api/loginout.do", "application/json",
                new JSONObject().fluentPut("access_token", token).toJSONString(), "Cookie", "KERPSESSIONID=" + token).body());
            assertEquals(true, out.getBoolean("success"), out.toJSONString());
            assertNull(LoginUtils.getUserIdFromSession(token, false));
        } finally {
            restore("demo_mc_auth_login_appVal", secret);
        }
    }
}
