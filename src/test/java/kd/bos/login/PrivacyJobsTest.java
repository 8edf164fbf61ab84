package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Launcher;

/** A login that asks the user to sign the published privacy policy first (privacy switch of the tenant on). */
class PrivacyJobsTest {

    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("kingdeeprivacy_enable", "true");
        DB.execute(DBRoute.base, "insert into bos_privacy_policy (fid, ftype, fstatus, fversion, flocale, flocale_number, fcontent_tag)"
            + " values (905001, '2', '1', '1.0', 0, null, 'We keep your login records.')", null);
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
        System.clearProperty("kingdeeprivacy_enable");
        DB.execute(DBRoute.base, "delete from bos_privacy_policy where fid = 905001", null);
    }

    private static JSONObject login(HttpClient client, String extra) throws Exception {
        String accessKey = "k" + System.nanoTime();
        HttpRequest keyRequest = HttpRequest.newBuilder(URI.create(base + "auth/apiInterface/getPublicKey.do?accessKey=" + accessKey)).build();
        JSONObject key = JSON.parseObject(client.send(keyRequest, HttpResponse.BodyHandlers.ofString()).body());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key.getString("publicKey")))));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("Admin@123456".getBytes(StandardCharsets.UTF_8)));
        String body = "user=administrator&accessKey=" + accessKey + "&password=" + URLEncoder.encode(encrypted, StandardCharsets.UTF_8) + extra;
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "auth/login.do"))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return JSON.parseObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void loginAsksToSignThenSignsAndLogsIn() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        JSONObject ask = login(client, "&isStandard=true");
        assertEquals("309", ask.getString("errorcode"), ask.toJSONString());
        assertEquals("We keep your login records.", ask.getJSONObject("contentInnerHTML").getString("content"));

        JSONObject signed = login(client, "&isKickedOut=3&randomCode=" + ask.getString("randomCode"));
        assertEquals("0", signed.getString("errorcode"), signed.toJSONString());
        int records = DB.query(DBRoute.base, "select count(*) from bos_user_privacy_record where fuserid = 1 and fprivacypolicyid = 905001"
            + " and fopflag = '1'", null, rs -> rs.next() ? rs.getInt(1) : 0);
        assertEquals(1, records);
        JSONObject again = login(client, "&isStandard=true");
        assertEquals("0", again.getString("errorcode"), again.toJSONString());
        client.send(HttpRequest.newBuilder(URI.create(base + "auth/logout.do")).build(), HttpResponse.BodyHandlers.discarding());
    }
}
