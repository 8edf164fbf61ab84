package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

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
import kd.bos.login.utils.LoginUtils;

/** The REST login API, the SOAP login service and the open-API tokens, as an outside caller calls them. */
class ApiJobsTest {

    private static final String APP = "demo_app";
    private static final String SECRET = "DemoApp@Secret1";

    private static Server server;
    private static String base;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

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

    private static HttpResponse<String> post(String path, String contentType, String body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType)
            .POST(HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject api(String method, JSONObject body) throws Exception {
        return JSON.parseObject(post("api/" + method + ".do", "application/json", body.toJSONString()).body());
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
        assertEquals("1", LoginUtils.getUserIdFromSession(accessToken, false));

        JSONObject logout = api("logout", new JSONObject().fluentPut("access_token", accessToken));
        assertTrue(logout.toJSONString().contains("success"), logout.toJSONString());
        assertNull(LoginUtils.getUserIdFromSession(accessToken, false), logout.toJSONString());
    }

    private static String soap(String method, String... params) throws Exception {
        StringBuilder body = new StringBuilder("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:l=\"http://login.kws.bos.kd/\"><soapenv:Body><l:" + method + ">");
        for (int i = 0; i < params.length; i += 2) {
            body.append('<').append(params[i]).append('>').append(params[i + 1]).append("</").append(params[i]).append('>');
        }
        body.append("</l:").append(method).append("></soapenv:Body></soapenv:Envelope>");
        HttpResponse<String> resp = post("kws/loginService", "text/xml; charset=UTF-8", body.toString(), "SOAPAction", "\"\"");
        assertEquals(200, resp.statusCode(), resp.body());
        return resp.body();
    }

    private static String element(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        return start < 0 ? null : xml.substring(start + name.length() + 2, xml.indexOf("</" + name + ">", start));
    }

    @Test
    void soapAppTokenThenAccessToken() throws Exception {
        HttpResponse<String> wsdl = CLIENT.send(HttpRequest.newBuilder(URI.create(base + "kws/loginService?wsdl")).build(),
            HttpResponse.BodyHandlers.ofString());
        assertTrue(wsdl.body().contains("wsdl:definitions") && wsdl.body().contains("getAccessToken"), wsdl.body());

        String app = soap("getAppToken", "accountId", "100001", "tenantId", "demo", "language", "zh_CN", "appId", APP,
            "appSecuret", SECRET);
        String appToken = element(app, "appToken");
        assertNotNull(appToken, app);

        String access = soap("getAccessToken", "accountId", "100001", "tenantId", "demo", "language", "zh_CN", "appToken", appToken,
            "loginType", "", "userType", "UserName", "user", "administrator", "password", "");
        String accessToken = element(access, "accessToken");
        assertNotNull(accessToken, access);
        assertEquals("1", LoginUtils.getUserIdFromSession(accessToken, false));
    }

    private static HttpResponse<String> get(HttpClient client, String path, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path));
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Signs in administrator in a browser (RSA-encrypted password, session cookie). */
    private static HttpClient signedInBrowser() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String accessKey = "k" + System.nanoTime();
        JSONObject key = JSON.parseObject(get(browser, "auth/apiInterface/getPublicKey.do?accessKey=" + accessKey).body());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key.getString("publicKey")))));
        String password = Base64.getEncoder().encodeToString(cipher.doFinal("Admin@123456".getBytes(StandardCharsets.UTF_8)));
        String form = "user=administrator&accessKey=" + accessKey + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        HttpResponse<String> login = browser.send(HttpRequest.newBuilder(URI.create(base + "auth/login.do"))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals("0", JSON.parseObject(login.body()).getString("errorcode"), login.body());
        return browser;
    }

    @Test
    void openApiTokenThenUserInfoByCode() throws Exception {
        JSONObject token = JSON.parseObject(post("kapi/oauth2/getToken", "application/json", new JSONObject()
            .fluentPut("client_id", APP).fluentPut("client_secret", SECRET).fluentPut("accountId", "100001")
            .fluentPut("tenantId", "demo").fluentPut("lang", "zh_CN").toJSONString()).body());
        String accessToken = token.getJSONObject("data").getString("token");
        assertNotNull(accessToken, token.toJSONString());
        assertEquals("1", LoginUtils.getUserIdFromSession(accessToken, false));

        HttpClient browser = signedInBrowser();
        HttpResponse<String> authorize = get(browser, "auth/authorize.do?app_client_id=" + APP
            + "&redirect_uri=" + URLEncoder.encode("http://localhost:9000/back", StandardCharsets.UTF_8));
        get(browser, "auth/logout.do");
        String location = authorize.headers().firstValue("Location").orElse(authorize.body());
        assertTrue(location.startsWith("http://localhost:9000/back?code="), location);
        String code = location.substring(location.indexOf("code=") + 5);

        String path = "kapi/v2/" + APP + "/authen/getUserInfo?code=" + code;
        JSONObject user = JSON.parseObject(get(CLIENT, path, "access_token", accessToken).body());
        assertEquals("administrator", user.getJSONObject("data").getString("userName"), user.toJSONString());
        assertEquals("admin@example.com", user.getJSONObject("data").getString("email"), user.toJSONString());
        JSONObject again = JSON.parseObject(get(CLIENT, path, "access_token", accessToken).body());
        assertEquals("40029", again.getString("errorCode"), again.toJSONString());
    }

    @Test
    void openApiTokenNeedsTheAppSecret() throws Exception {
        HttpResponse<String> wrong = post("kapi/oauth2/getToken", "application/json", new JSONObject()
            .fluentPut("client_id", APP).fluentPut("client_secret", "guess").fluentPut("accountId", "100001")
            .fluentPut("agentUserId", 1).toJSONString());
        assertEquals(401, wrong.statusCode(), wrong.body());
        assertEquals(false, JSON.parseObject(wrong.body()).getBoolean("status"), wrong.body());
    }

    @Test
    void appSecretLockedAfterThreeWrongTries() throws Exception {
        DB.execute(DBRoute.basedata, "MERGE INTO t_bas_open3rdapps (fid, fnumber, fname, fsyspwd, fenable) KEY (fid) VALUES (?, ?, ?, ?, '1')",
            new Object[] {1002L, "lock_app", "Lock app", SECRET});
        JSONObject request = new JSONObject().fluentPut("appId", "lock_app").fluentPut("accountId", "100001");
        for (int i = 0; i < 3; i++) {
            JSONObject wrong = api("getAppToken", request.fluentPut("appSecret", "guess"));
            assertTrue(wrong.toJSONString().contains("第三方应用ID或应用密钥不正确"), wrong.toJSONString());
        }
        JSONObject locked = api("getAppToken", request.fluentPut("appSecret", SECRET));
        assertTrue(locked.toJSONString().contains("已连续3次"), locked.toJSONString());
        assertNull(locked.getJSONObject("data"), locked.toJSONString());
    }
}
