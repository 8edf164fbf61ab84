package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import javax.crypto.Cipher;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.encrypt.Encrypters;
import kd.bos.launcher.Launcher;
import kd.bos.login.mc.service.MCService;
import kd.bos.login.utils.MCUtils;
import kd.bos.login.utils.ZKUtils;

/** The management console: its back-office login and its setup service, as the console's pages call them. */
class McJobsTest {

    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // this host is a management console: its own data center
        System.setProperty("mc.accountid", "100001");
        server = Launcher.start(port);
        base = "http://127.0.0.1:" + port + "/ierp/";
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty("mc.accountid");
        server.stop();
    }

    private static HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject mcLogin(HttpClient client, String user, String password) throws Exception {
        String accessKey = "k" + System.nanoTime();
        JSONObject key = JSON.parseObject(get(client, "auth/apiInterface/getPublicKey.do?accessKey=" + accessKey).body());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key.getString("publicKey")))));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        String form = "systemType=mc&user=" + user + "&accessKey=" + accessKey + "&password=" + URLEncoder.encode(encrypted, StandardCharsets.UTF_8);
        HttpResponse<String> resp = client.send(HttpRequest.newBuilder(URI.create(base + "auth/login.do"))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.ofString());
        return JSON.parseObject(resp.body());
    }

    @Test
    void consoleLogin() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        JSONObject ok = mcLogin(browser, "mcadmin", "Mc@123456");
        assertEquals("0", ok.getString("errorcode"), ok.toJSONString());
        assertTrue(ok.getString("RedirectURL").contains("mc_main_console"), ok.toJSONString());
        String page = get(browser, "reports/today").body();
        assertTrue(page.contains("Signed in as MC Admin (9001)"), page);
        get(browser, "auth/logout.do");

        JSONObject wrong = mcLogin(HttpClient.newHttpClient(), "mcadmin", "Wrong@0000");
        assertTrue(wrong.getString("description").contains("次重试机会"), wrong.toJSONString());
    }

    private static JSONObject setting(String query) throws Exception {
        return JSON.parseObject(get(HttpClient.newHttpClient(), "auth/mcServer/dbSetting.do?" + query).body());
    }

    @Test
    void consoleSetupNeedsTheDatabasePassword() throws Exception {
        // a console set up before: the config center holds its tenant data (system database instance)
        ZKUtils.setZkData(MCService.getZKUrl(), MCService.getZKCommonPropPath("mc.tenant.demo.data"),
            MCUtils.getTenantData("mysql", 2, "localhost", 3306, "root", Encrypters.encode("Db@123456"), "mc"));

        assertEquals("400", setting("type=doDatabase").getString("errorcode"));
        JSONObject wrong = setting("type=doAuth&dbpassword=" + Base64.getEncoder().encodeToString("guess".getBytes()));
        assertTrue(wrong.getString("description").contains("仍可尝试4次"), wrong.toJSONString());
        JSONObject auth = setting("type=doAuth&dbpassword=" + Base64.getEncoder().encodeToString("Db@123456".getBytes()));
        assertEquals("100", auth.getString("errorcode"), auth.toJSONString());

        JSONObject db = JSON.parseObject(setting("type=doDatabase").getString("data"));
        assertEquals("localhost", db.getString("dbhost"), db.toJSONString());
        assertNull(db.get("dbpassword"));

        assertEquals("100", setting("type=doNext&conf=doUrl&mcserviceurl=http://localhost:8080").getString("errorcode"));
        JSONObject confirm = JSON.parseObject(setting("type=doConfirm").getString("data"));
        assertEquals("http://localhost:8080", confirm.getString("mcserviceurl"), confirm.toJSONString());

        // the console's own database server (MySQL here) is not on this machine: the setup stops at the connection
        JSONObject test = setting("type=doTestDatabase&dbtype=1&dbhost=localhost&dbport=3306&dbinstance=mc&dbuser=root&dbpassword="
            + Base64.getEncoder().encodeToString("Db@123456".getBytes()));
        assertEquals("数据库连接失败，请检查配置参数！", test.getString("description"), test.toJSONString());
    }
}
