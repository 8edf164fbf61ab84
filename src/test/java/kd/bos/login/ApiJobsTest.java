/*
 * Drives the login entry points over HTTP, the way an outside caller would. The REST app-token
 * login and logout, the SOAP app-token and access-token calls, an HMAC-signed JSON post, the
 * open-API OAuth token with the authorize-code exchange, a wrong-secret rejection and the lockout
 * after three wrong secrets are each tested. One server and one cookieless caller are created in
 * @BeforeAll, shared by every test and stopped in @AfterAll. The helpers api, soap and element
 * build the requests and pull values out of the replies. The issued tokens are checked directly
 * through LoginUtils.getUserIdFromSession.
 */
package kd.bos.login;

import static kd.bos.login.JobsBrowser.encode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.login.utils.LoginUtils;

/** The REST login API, the SOAP login service and the open-API tokens, as an outside caller calls them. */
class ApiJobsTest {

    /**
     * App id sent with every token request; the signed test and the lockout row both use SECRET.
     */
    private static final String APP = "demo_app";
    private static final String SECRET = "DemoApp@Secret1";

    /**
     * Shared by all tests; stop() shuts down its inner server field.
     */
    private static JobsBrowser server;
    /** the outside caller: it keeps no cookies */
    private static JobsBrowser caller;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
        caller = server.newCaller();
    }

    @AfterAll
    static void stop() throws Exception {
        server.server.stop();
    }

    /**
     * Posts the body to api/<method>.do and parses the reply without checking the status, so a
     * failure shows up as a missing data object.
     */
    private static JSONObject api(String method, JSONObject body) throws Exception {
        return JSON.parseObject(caller.post("api/" + method + ".do", "application/json", body.toJSONString()).body());
    }

    @Test
    void restAppTokenLoginLogout() throws Exception {
        JSONObject app = api("getAppToken", new JSONObject().fluentPut("appId", APP).fluentPut("appSecret", SECRET)
            .fluentPut("accountId", "100001"));
        String appToken = app.getJSONObject("data").getString("app_token");
        assertNotNull(appToken, app.toJSONString());

        JSONObject login = api("login", new JSONObject().fluentPut("apptoken", appToken).fluentPut("user", "administrator")
            .fluentPut("usertype", "UserName").fluentPut("accountId", "100001"));
        String accessToken = login.getJSONObject("data").getString("access_token");
        assertNotNull(accessToken, login.toJSONString());
        // The user id "1" belongs to administrator; the signed test sees the same user as
        // "Administrator (1)".
        assertEquals("1", LoginUtils.getUserIdFromSession(accessToken, false));

        JSONObject logout = api("logout", new JSONObject().fluentPut("access_token", accessToken));
        assertTrue(logout.toJSONString().contains("success"), logout.toJSONString());
        // A null lookup after logout shows that the server dropped the session, not just that the
        // reply said success.
        assertNull(LoginUtils.getUserIdFromSession(accessToken, false), logout.toJSONString());
    }

    /**
     * The params are name/value pairs, each wrapped as a child element, unescaped: soap("x", "a",
     * "1") gives <l:x><a>1</a></l:x>. An odd count throws at params[i + 1].
     */
    private static String soap(String method, String... params) throws Exception {
        StringBuilder body = new StringBuilder("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:l=\"http://login.kws.bos.kd/\"><soapenv:Body><l:" + method + ">");
        for (int i = 0; i < params.length; i += 2) {
            body.append('<').append(params[i]).append('>').append(params[i + 1]).append("</").append(params[i]).append('>');
        }
        body.append("</l:").append(method).append("></soapenv:Body></soapenv:Envelope>");
        // The SOAPAction header is sent as an empty quoted string, and any status other than 200
        // fails the test here.
        HttpResponse<String> resp = caller.post("kws/loginService", "text/xml; charset=UTF-8", body.toString(), "SOAPAction", "\"\"");
        assertEquals(200, resp.statusCode(), resp.body());
        return resp.body();
    }

    /**
     * Returns the text of the first bare <name> element: for "<a>xy</a>", start is 0, the text
     * begins at 0 + 1 + 2 = 3 and ends at index 5, giving "xy". It returns null when the opening
     * tag is absent, and it does not match tags that carry attributes or a prefix.
     */
    private static String element(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        return start < 0 ? null : xml.substring(start + name.length() + 2, xml.indexOf("</" + name + ">", start));
    }

    @Test
    void soapAppTokenThenAccessToken() throws Exception {
        // Fetching ?wsdl first confirms that the service publishes getAccessToken before any
        // operation is called.
        HttpResponse<String> wsdl = caller.get("kws/loginService?wsdl");
        assertTrue(wsdl.body().contains("wsdl:definitions") && wsdl.body().contains("getAccessToken"), wsdl.body());

        // The secret travels under the element name appSecuret, which is what this call sends.
        String app = soap("getAppToken", "accountId", "100001", "tenantId", "demo", "language", "zh_CN", "appId", APP,
            "appSecuret", SECRET);
        String appToken = element(app, "appToken");
        assertNotNull(appToken, app);

        // The password is left empty; only the app token and the user name identify who logs in.
        String access = soap("getAccessToken", "accountId", "100001", "tenantId", "demo", "language", "zh_CN", "appToken", appToken,
            "loginType", "", "userType", "UserName", "user", "administrator", "password", "");
        String accessToken = element(access, "accessToken");
        assertNotNull(accessToken, access);
        assertEquals("1", LoginUtils.getUserIdFromSession(accessToken, false));

        // a user type that names no lookup finds no user
        String byId = soap("getAccessToken", "accountId", "100001", "tenantId", "demo", "language", "zh_CN", "appToken", appToken,
            "loginType", "", "userType", "UserId", "user", "1", "password", "");
        // A user type of UserId still returns HTTP 200 (soap checks that); the failure is reported
        // inside the body.
        assertEquals("false", element(byId, "success"), byId);
    }

    @Test
    void signedJsonPostActsForTheNamedUser() throws Exception {
        String body = "{\"language\":\"zh_CN\"}";
        // A fresh timestamp and a random nonce make every run sign a different string, so repeated
        // runs are not refused as replays.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = UUID.randomUUID().toString();
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signed text is timestamp, newline, nonce, newline, raw body, MACed with the app
        // secret and Base64-encoded. The body sent must be byte-for-byte the one signed.
        String signature = Base64.getEncoder().encodeToString(
            hmac.doFinal((timestamp + "\n" + nonce + "\n" + body).getBytes(StandardCharsets.UTF_8)));
        // The user and usertype headers choose whom the signed request acts for; no session cookie
        // is involved.
        HttpResponse<String> page = caller.post("reports/today", "application/json;charset=UTF-8", body, "api", "true",
            "appId", APP, "signature", signature, "timestamp", timestamp, "signatureNonce", nonce,
            "user", "administrator", "usertype", "UserName");
        assertTrue(page.body().contains("Signed in as Administrator (1)"), page.body());
    }

    @Test
    void openApiTokenThenUserInfoByCode() throws Exception {
        JSONObject token = JSON.parseObject(caller.post("kapi/oauth2/getToken", "application/json", new JSONObject()
            .fluentPut("client_id", APP).fluentPut("client_secret", SECRET).fluentPut("accountId", "100001")
            .fluentPut("tenantId", "demo").fluentPut("lang", "zh_CN").toJSONString()).body());
        String accessToken = token.getJSONObject("data").getString("token");
        assertNotNull(accessToken, token.toJSONString());
        assertEquals("1", LoginUtils.getUserIdFromSession(accessToken, false));

        // A separate cookie-keeping browser does the password login, because authorize needs a
        // logged-in session and the caller keeps none.
        JobsBrowser browser = server.newBrowser();
        JSONObject login = browser.login("administrator", "Admin@123456", Map.of());
        assertEquals("0", login.getString("errorcode"), login.toJSONString());
        HttpResponse<String> authorize = browser.get("auth/authorize.do?app_client_id=" + APP
            + "&redirect_uri=" + encode("http://localhost:9000/back"));
        // Logging out after authorize does not void the code that was already issued; it is
        // redeemed below.
        browser.get("auth/logout.do");
        // The redirect target is read from Location, or from the body when no such header is
        // present.
        String location = authorize.headers().firstValue("Location").orElse(authorize.body());
        assertTrue(location.startsWith("http://localhost:9000/back?code="), location);
        // Takes everything after "code=", so this relies on code being the last query parameter.
        String code = location.substring(location.indexOf("code=") + 5);

        String path = "kapi/v2/" + APP + "/authen/getUserInfo?code=" + code;
        JSONObject user = JSON.parseObject(caller.get(path, "access_token", accessToken).body());
        assertEquals("administrator", user.getJSONObject("data").getString("userName"), user.toJSONString());
        assertEquals("admin@example.com", user.getJSONObject("data").getString("email"), user.toJSONString());
        // Reusing the same code returns 40029, showing that a code is good for one exchange only.
        JSONObject again = JSON.parseObject(caller.get(path, "access_token", accessToken).body());
        assertEquals("40029", again.getString("errorCode"), again.toJSONString());
    }

    @Test
    void openApiTokenNeedsTheAppSecret() throws Exception {
        HttpResponse<String> wrong = caller.post("kapi/oauth2/getToken", "application/json", new JSONObject()
            .fluentPut("client_id", APP).fluentPut("client_secret", "guess").fluentPut("accountId", "100001")
            .fluentPut("agentUserId", 1).toJSONString());
        assertEquals(401, wrong.statusCode(), wrong.body());
        // A wrong secret gets a 401 and status false rather than a token.
        assertEquals(false, JSON.parseObject(wrong.body()).getBoolean("status"), wrong.body());
    }

    @Test
    void appSecretLockedAfterThreeWrongTries() throws Exception {
        // MERGE keyed on fid inserts or overwrites row 1002, so an enabled lock_app with the known
        // secret exists before the tries start.
        DB.execute(DBRoute.basedata, "MERGE INTO t_bas_open3rdapps (fid, fnumber, fname, fsyspwd, fenable) KEY (fid) VALUES (?, ?, ?, ?, '1')",
            new Object[] {1002L, "lock_app", "Lock app", SECRET});
        JSONObject request = new JSONObject().fluentPut("appId", "lock_app").fluentPut("accountId", "100001");
        for (int i = 0; i < 3; i++) {
            // fluentPut changes request in place and returns it, so each try overwrites the same
            // appSecret key.
            JSONObject wrong = api("getAppToken", request.fluentPut("appSecret", "guess"));
            assertTrue(wrong.toJSONString().contains("第三方应用ID或应用密钥不正确"), wrong.toJSONString());
        }
        // After three failures even the correct secret is refused with the lock message, and no
        // data comes back.
        JSONObject locked = api("getAppToken", request.fluentPut("appSecret", SECRET));
        assertTrue(locked.toJSONString().contains("已连续3次"), locked.toJSONString());
        assertNull(locked.getJSONObject("data"), locked.toJSONString());
    }
}
