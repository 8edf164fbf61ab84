package kd.bos.login;

import static kd.bos.login.JobsBrowser.encode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.outside.WeComServlet;

/**
 * WeCom (企业微信) jobs of data center 100001 through the launcher's server: in-app login, QR scan login, the callback
 * URL check. The WeCom open API is the stand-in under /outside/wecom, with its demo members; the phone's WeCom app is
 * played by its authorize and QR pages.
 */
class WeComJobsTest {

    /** the WeCom app of data center 100001 (host data) */
    private static final String CORP = "ww7d1c5e9a3b2f4068";
    private static final String AGENT = "1000002";

    private static JobsBrowser server;
    private static String wecom;
    private static String[] configured;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
        wecom = "http://127.0.0.1:" + server.port + "/outside/wecom/";
        configured = new String[] {System.setProperty("qywxh_host", wecom), System.setProperty("qywxh_open_host", wecom)};
    }

    @AfterAll
    static void stop() throws Exception {
        System.setProperty("qywxh_host", configured[0]);
        System.setProperty("qywxh_open_host", configured[1]);
        server.server.stop();
    }

    /** The WeCom app of a member (outside-data.json) opens the module's page: the address WeCom sends it to, with the code. */
    private static String opened(JobsBrowser phone, String member) throws Exception {
        String app = server.base + "reports/today?apptype=wxqyh&corpid=" + CORP + "&agentid=" + AGENT;
        return phone.location(phone.get(wecom + "connect/oauth2/authorize?appid=" + CORP + "&userid=" + member
            + "&redirect_uri=" + encode(app)));
    }

    @Test
    void memberOpeningTheAppInWeComIsSignedInAsTheBoundUser() throws Exception {
        JobsBrowser phone = server.newBrowser();
        String opened = opened(phone, "WeComAdmin");
        HttpResponse<String> page = phone.get(opened);
        assertTrue(page.body().contains("Signed in as Administrator (1)"), page.body());
        phone.get("auth/logout.do");

        // a used code, or a member bound to no user, signs nobody in: the login page, and the failure is logged
        int logged = failures("WxqyErrorMsg_8");
        for (String refused : new String[] {opened, opened(phone, "Stranger")}) {
            JobsBrowser other = server.newBrowser();
            HttpResponse<String> login = other.get(refused);
            assertEquals(302, login.statusCode(), login.body());
            assertTrue(other.location(login).startsWith(server.base + "login-mobile.html?redirect="), other.location(login));
            assertNull(other.sessionId(server.base));
        }
        assertEquals(logged + 1, failures("WxqyErrorMsg_8"));
    }

    @Test
    void memberBoundToNoUserIsBoundToWhoSignsInOnTheLoginPageHisPhoneWasSentTo() throws Exception {
        JobsBrowser phone = server.newBrowser();
        String app = server.base + "reports/today?apptype=wxqyh&corpid=" + CORP + "&agentid=" + AGENT + "&entryRole=1";
        String opened = phone.location(phone.get(wecom + "connect/oauth2/authorize?appid=" + CORP + "&userid=Stranger"
            + "&redirect_uri=" + encode(app)));
        String loginPage = phone.location(phone.get(opened));
        String redirect = URLDecoder.decode(loginPage.substring(loginPage.indexOf("redirect=") + 9), StandardCharsets.UTF_8);
        try {
            // the login page's link, opened in another browser, binds no one
            JobsBrowser other = server.newBrowser();
            assertEquals("0", other.login("administrator", "Admin@123456", Map.of("redirect", redirect)).getString("errorcode"));
            other.get("auth/logout.do");
            assertEquals(0, (int) DB.query(DBRoute.base, "select count(*) from t_bas_immapping where fopenid = 'Stranger'",
                new Object[0], rs -> rs.next() ? rs.getInt(1) : -1));

            assertEquals("0", phone.login("demo", "Demo@123456", Map.of("redirect", redirect)).getString("errorcode"));
            phone.get("auth/logout.do");
            assertTrue(phone.get(opened(phone, "Stranger")).body().contains("Signed in as Demo (100)"));
        } finally {
            DB.execute(DBRoute.base, "delete from t_bas_immapping where fopenid = 'Stranger'", new Object[0]);
        }
    }

    private static int failures(String resourceId) {
        return DB.query(DBRoute.base, "select count(*) from t_log_thirdapp where fthirdtype = 3 and fresourceid = ?",
            new Object[] {resourceId}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void scanningTheWeComQrCodeSignsTheBrowserIn() throws Exception {
        JobsBrowser pc = server.newBrowser();
        String token = "t" + System.nanoTime();
        JSONObject answer = JSON.parseObject(pc.get("auth/getQRURL.do?scantype=weixin_work&language=zh_CN&token=" + token
            + "&QRcodeRedirect=" + encode(server.base + "reports/today")).body());
        String qrPage = answer.getString("redirectUrl");
        assertTrue(qrPage.startsWith(wecom + "wwopen/sso/qrConnect?state=STATE&appid=" + CORP + "&agentid=" + AGENT
            + "&lang=zh&redirect_uri="), answer.toJSONString());
        assertEquals(200, pc.get(qrPage).statusCode());
        String back = URLDecoder.decode(qrPage.substring(qrPage.indexOf("redirect_uri=") + 13), StandardCharsets.UTF_8);
        assertEquals(server.base + "auth/updateLoginStatus.do?token=" + token + "&language=zh_CN&scantype=weixin_work", back);

        // LiSi (demo's phone) confirms the scan on the phone; WeCom sends the browser back with the code
        String withCode = pc.location(pc.get(qrPage + "&userid=LiSi"));
        HttpResponse<String> signedIn = pc.get(withCode);
        assertEquals(302, signedIn.statusCode(), signedIn.body());
        assertEquals(server.base + "reports/today", pc.location(signedIn));
        assertTrue(pc.get("reports/today").body().contains("Signed in as Demo (100)"));
        pc.get("auth/logout.do");

        // the code counts once
        JobsBrowser other = server.newBrowser();
        String refused = other.get(withCode).body();
        assertTrue(refused.contains("获取企业微信用户ID失败") && refused.contains("40029"), refused);
        assertNull(other.sessionId(server.base));
    }

    @Test
    void callbackAddressAnswersWeComsSignedEncryptedEcho() throws Exception {
        // the app's callback settings (host data: common parameters qywxh_stoken, qywxh_aes_key of data center 100001)
        String url = server.base + "auth/apiInterface/weChatCallBack.do?corpId=" + CORP;
        String aesKey = "LwFZjN8Pxt+4AZtChj8JgfHDzixw1vpCSPSFVIdlDys";
        assertTrue(WeComServlet.verifyCallbackUrl(url, "WeComCallback1", aesKey, CORP));
        // another token (signature), or an echo encrypted for another corp, is refused
        assertFalse(WeComServlet.verifyCallbackUrl(url, "WeComCallback2", aesKey, CORP));
        assertFalse(WeComServlet.verifyCallbackUrl(url, "WeComCallback1", aesKey, "ww0000000000000000"));
    }
}
