package kd.bos.login;

import static kd.bos.login.JobsBrowser.encode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import kd.bos.session.SessionDAOFactory;

/**
 * Yunzhijia scan login of data center 100003 (tenant yzj, private-cloud network 20003) through the launcher's server;
 * the Yunzhijia gateway is the stand-in served by the same server under /outside, the phone's app is played by its open
 * and QR pages.
 */
class QrLoginJobsTest {

    /** administrator's openid in network 20003 (host data) */
    private static final String OPENID = "5f0c2a7e9d4b11ef8a3d0242ac120002";
    private static final String[] YZJ = {"tenantCode", "yzj"};

    private static JobsBrowser server;
    private static String gateway;
    private static String configuredGateway;
    private static String appId;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
        appId = System.getProperty("YZJAppID");
        // the setting names port 8080; the stand-in is served by this server
        gateway = "http://127.0.0.1:" + server.port + "/outside/yunzhijia-private";
        configuredGateway = System.setProperty("YunZhiJiaPrvHost", gateway);
    }

    @AfterAll
    static void stop() throws Exception {
        System.setProperty("YunZhiJiaPrvHost", configuredGateway);
        server.server.stop();
    }

    private static void assertSignedInAt100003(JobsBrowser browser) throws Exception {
        assertEquals("100003", SessionDAOFactory.getSessionDAO(browser.sessionId(server.base)).getAttribute("accountId"));
        assertTrue(browser.get("reports/today", YZJ).body().contains("Signed in as Administrator (1)"));
    }

    @Test
    void phoneScansThePrivateCloudQrCodeThenThePollingPageIsSignedIn() throws Exception {
        JobsBrowser pc = server.newBrowser();
        JSONObject qr = JSON.parseObject(pc.get("auth/yzjQRlogin.do", YZJ).body()).getJSONObject("data");
        String token = qr.getString("token");
        assertEquals(server.base + "auth/getQRCode.do?token=" + token, qr.getString("url"));
        byte[] png = pc.getBytes(qr.getString("url"), YZJ);
        String code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
            new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))))).getText();
        assertEquals(server.base + "auth/updateLoginStatus.do?mid=20003&appid=" + appId + "&token=" + token, code);
        assertEquals("", pc.get("auth/yzjQRloginPoll.do?token=" + token, YZJ).body());

        // the Yunzhijia app of the signed-in user opens the code's address with its ticket
        JobsBrowser phone = server.newBrowser();
        String scanned = phone.location(phone.get(gateway + "/open?appid=" + appId + "&eid=20003&openid=" + OPENID
            + "&redirect_uri=" + encode(code)));
        assertTrue(phone.get(scanned).body().contains("扫码成功"));

        HttpResponse<String> polled = pc.get("auth/yzjQRloginPoll.do?token=" + token, YZJ);
        assertEquals(302, polled.statusCode(), polled.body());
        assertEquals(server.base + "index.html", pc.location(polled));
        assertSignedInAt100003(pc);
    }

    @Test
    void browserSentBackFromTheYunzhijiaQrPageIsSignedIn() throws Exception {
        JobsBrowser pc = server.newBrowser();
        String token = "t" + System.nanoTime();
        JSONObject answer = JSON.parseObject(pc.get("auth/getQRURL.do?scantype=cloud_hub&language=zh_CN&token=" + token
            + "&QRcodeRedirect=" + encode(server.base + "reports/today"), YZJ).body());
        String qrPage = answer.getString("redirectUrl");
        assertTrue(qrPage.startsWith(gateway + "/gateway/oauth2/qrconnect?appid=" + appId + "&response_type=ticket"), qrPage);
        String back = URLDecoder.decode(qrPage.substring(qrPage.indexOf("redirect_uri=") + 13, qrPage.indexOf("&lang=")),
            StandardCharsets.UTF_8);
        assertEquals(server.base + "auth/updateLoginStatus.do?token=" + token + "&language=zh_CN", back);

        // the user confirms the scan on the phone; Yunzhijia sends the browser back with the ticket
        String withTicket = pc.location(pc.get(qrPage + "&eid=20003&openid=" + OPENID));
        HttpResponse<String> signedIn = pc.get(withTicket, YZJ);
        assertEquals(302, signedIn.statusCode(), signedIn.body());
        assertEquals(server.base + "reports/today", pc.location(signedIn));
        assertSignedInAt100003(pc);

        // a ticket counts once; a user of another network or one without a bound account gets no session
        String[] refused = {withTicket, pc.location(pc.get(qrPage + "&eid=99999&openid=" + OPENID)),
            pc.location(pc.get(qrPage + "&eid=20003&openid=unbound-openid"))};
        for (String other : refused) {
            JobsBrowser browser = server.newBrowser();
            HttpResponse<String> page = browser.get(other, YZJ);
            assertTrue(page.body().contains("登录失败") || page.body().contains("账号未同步"), page.body());
            assertEquals(null, browser.sessionId(server.base));
        }
    }
}
