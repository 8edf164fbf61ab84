package kd.bos.login;

import static kd.bos.login.JobsBrowser.encode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.login.verfiy.BaseVerifier;
import kd.bos.login.verfiy.VerifyResult;
import kd.bos.session.SessionDAOFactory;

/**
 * Yunzhijia light apps opening the module with the app's ticket (the filter's mobile path) in the private cloud
 * (tenant yzj, data center 100003) and the public cloud (tenant yzjpub, data center 100020), and the public cloud's
 * scan login and passport password login; the Yunzhijia server is the stand-in served by the same server under /outside
 * with its demo apps and passport account, the phone played by its open and scan pages.
 */
class YunzhijiaJobsTest {

    private static final String[] YZJ = {"tenantCode", "yzj"};
    private static final String[] YZJPUB = {"tenantCode", "yzjpub"};
    /** administrator's openid (host data) */
    private static final String OPENID = "5f0c2a7e9d4b11ef8a3d0242ac120002";
    private static final String PRIVATE_APP = "500200001";
    private static final String PUBLIC_APP = "500300001";

    private static JobsBrowser server;
    private static final Map<String, String> configured = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
        // the settings name port 8080; the stand-ins are served by this server
        for (String key : new String[] {"yzj.XtHost", "YunZhiJiaAppHost", "YTXZHost", "YZJQRCallbackURL"}) {
            configured.put(key, System.setProperty(key, System.getProperty(key).replace("localhost:8080", "127.0.0.1:" + server.port)));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        configured.forEach(System::setProperty);
        server.server.stop();
    }

    private static void assertSignedIn(JobsBrowser browser, String accountId, String user, String[] tenant) throws Exception {
        assertEquals(accountId, SessionDAOFactory.getSessionDAO(browser.sessionId(server.base)).getAttribute("accountId"));
        assertTrue(browser.get("reports/today", tenant).body().contains("Signed in as " + user), user);
        browser.get("auth/logout.do", tenant);
    }

    /** The Yunzhijia app of user openid (network eid, mobile) opens light app appId: the page's address with the ticket. */
    private static String opened(String cloud, String appId, String user) throws Exception {
        JobsBrowser yunzhijia = server.newCaller();
        return yunzhijia.location(yunzhijia.get("http://127.0.0.1:" + server.port + "/outside/" + cloud + "/open?appid="
            + appId + user + "&redirect_uri=" + encode(server.base + "mobile.html?appid=" + appId)));
    }

    @Test
    void privateCloudLightAppOpensSignedInByTheUsersMobile() throws Exception {
        // the Yunzhijia app of administrator (mobile 13800000001, network 20003) opens light app 500200001
        String page = opened("yunzhijia-private", PRIVATE_APP, "&eid=20003&openid=" + OPENID + "&mobile=13800000001");
        JobsBrowser phone = server.newBrowser();
        HttpResponse<String> signedIn = phone.get(page, YZJ);
        assertEquals(302, signedIn.statusCode(), signedIn.body());
        assertEquals(page, phone.location(signedIn));
        assertEquals(200, phone.get(page, YZJ).statusCode());
        assertSignedIn(phone, "100003", "Administrator (1)", YZJ);

        // the legacy API counts a ticket once; a mobile without a user here gets no session
        for (String refused : new String[] {page, opened("yunzhijia-private", PRIVATE_APP, "&eid=20003&openid=x&mobile=13900000099")}) {
            JobsBrowser other = server.newBrowser();
            String body = StringEscapeUtils.unescapeJava(other.get(refused, YZJ).body());
            assertTrue(body.contains("账号未同步"), body);
            assertNull(other.sessionId(server.base));
        }
    }

    @Test
    void publicCloudLightAppOpensSignedInByTheUsersOpenid() throws Exception {
        JobsBrowser phone = server.newBrowser();
        HttpResponse<String> signedIn = phone.get(opened("yunzhijia", PUBLIC_APP, "&eid=20020&openid=" + OPENID), YZJPUB);
        assertEquals(302, signedIn.statusCode(), signedIn.body());
        assertSignedIn(phone, "100020", "Administrator (1)", YZJPUB);

        // the tenant's light-app verifiers: the first passes, the second cannot run
        System.setProperty("login_verfiers", PassingVerifier.class.getName() + "," + BrokenVerifier.class.getName());
        try {
            JobsBrowser refused = server.newBrowser();
            String body = refused.get(opened("yunzhijia", PUBLIC_APP, "&eid=20020&openid=" + OPENID), YZJPUB).body();
            assertNull(refused.sessionId(server.base), body);
        } finally {
            System.clearProperty("login_verfiers");
        }
    }

    public static class PassingVerifier extends BaseVerifier {
        @Override
        public VerifyResult verify(Map<Object, String> systemParameters, Map<String, String[]> requestParams, Account currentCenter) {
            return new VerifyResult(true, "");
        }
    }

    public static class BrokenVerifier extends BaseVerifier {
        @Override
        public VerifyResult verify(Map<Object, String> systemParameters, Map<String, String[]> requestParams, Account currentCenter) {
            throw new IllegalStateException("the verifier's service is down");
        }
    }

    @Test
    void publicCloudScanCodeConfirmedOnThePhoneSignsThePollingPageIn() throws Exception {
        JobsBrowser pc = server.newBrowser();
        // the scan code comes from Yunzhijia through an OAuth-signed call; the stand-in checks the signature
        JSONObject code = JSON.parseObject(pc.get("auth/yzjQRlogin.do", YZJPUB).body());
        assertTrue(code.getBooleanValue("success"), code.toJSONString());
        String token = code.getJSONObject("data").getString("token");
        assertEquals("", pc.get("auth/yzjQRloginPoll.do?token=" + token, YZJPUB).body());

        // administrator confirms on the phone: Yunzhijia calls the callback address with the token and a ticket
        JSONObject confirmed = JSON.parseObject(server.newCaller().get("http://127.0.0.1:" + server.port
            + "/outside/yunzhijia/scan?eid=20020&openid=" + OPENID + "&token=" + token).body());
        assertEquals(200, confirmed.getJSONObject("data").getIntValue("callbackStatus"), confirmed.toJSONString());
        HttpResponse<String> polled = pc.get("auth/yzjQRloginPoll.do?token=" + token, YZJPUB);
        assertEquals(302, polled.statusCode(), polled.body());
        assertEquals(server.base + "index.html", pc.location(polled));
        assertSignedIn(pc, "100020", "Administrator (1)", YZJPUB);
    }

    @Test
    void publicCloudUserSignsInWithThePassportPassword() throws Exception {
        // the passport account of demo (uid 880020020, network 20020)
        JobsBrowser pc = server.newBrowser();
        JSONObject wrong = passwordLogin(pc, "13800000002", "Wrong@2020");
        assertTrue(wrong.getString("description").contains("用户名或密码错误"), wrong.toJSONString());
        JSONObject answer = passwordLogin(pc, "13800000002", "Passport@2020");
        assertEquals("index.html", answer.getString("RedirectURL"), answer.toJSONString());
        assertSignedIn(pc, "100020", "Demo (100)", YZJPUB);
    }

    @Test
    void imSecretDataCarriesTheSignedInUsersOpenidToYunzhijiaIm() throws Exception {
        // data center 100001 gets an IM key file; the IM server reads the key's text with the public half
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        DB.execute(DBRoute.base, "update t_host_account set fkeyfile = ? where fid = '100001'",
            new Object[] {Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded())});
        String openid = "6a1d3b8f0e5c22fa9b4e1353bd230005";
        JobsBrowser.insertUser(91005, "imuser", "T91005", "13900091005", "91005@example.com", null, "ImUser@2468");
        DB.execute(DBRoute.base, "update t_sec_user set fopenid = ? where fid = 91005", new Object[] {openid});
        try {
            JobsBrowser pc = server.newBrowser();
            assertEquals("0", pc.login("imuser", "ImUser@2468", Map.of()).getString("errorcode"));
            JSONObject answer = JSON.parseObject(pc.get("auth/getIMSecData.do").body());
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, pair.getPublic());
            String text = new String(cipher.doFinal(Base64.getDecoder().decode(answer.getString("key"))), StandardCharsets.UTF_8);
            assertEquals(openid, new ObjectMapper().readTree(text).path("privatevalue").textValue(), text);
        } finally {
            DB.execute(DBRoute.base, "update t_host_account set fkeyfile = null where fid = '100001'", new Object[0]);
        }
    }

    /** The login page's password login at tenant yzjpub, user source: public cloud. */
    private static JSONObject passwordLogin(JobsBrowser browser, String user, String password) throws Exception {
        String accessKey = "k" + System.nanoTime();
        JSONObject key = JSON.parseObject(browser.get("auth/apiInterface/getPublicKey.do?accessKey=" + accessKey, YZJPUB).body());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key.getString("publicKey")))));
        String form = "userSourceType=0&user=" + user + "&accessKey=" + accessKey + "&password="
            + encode(Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8))));
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.base + "auth/login.do")).headers(YZJPUB)
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
        return JSON.parseObject(browser.client.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }
}
