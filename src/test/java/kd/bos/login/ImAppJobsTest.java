/*
 * Signs users in from the three chat platforms' apps. Each test adds a database user and a
 * platform contact sharing a phone or e-mail, issues a one-time code for that contact, and opens
 * the app's page with it. The host properties point each platform's open API at this server and
 * are restored after the class, and the three demo apps are registered before any test. The last
 * test asks the login page's signature action for JS-API configs and checks them with the
 * platform's own verifier.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.outside.DingTalkServlet;
import kd.bos.launcher.outside.FeishuServlet;
import kd.bos.launcher.outside.WeLinkServlet;

/**
 * In-app login of data center 100001 from DingTalk, Feishu and WeLink (LoginFilter's third-party app path) and the JS-API
 * signatures the login page asks for, through the launcher's server. The platforms' open APIs are the stand-ins under
 * /outside; the phone's app is played by their issueCode. Apps as in host-data.sql.
 */
class ImAppJobsTest {

    /**
     * HOSTS, PATHS and configured are read together by index: the property, its path under
     * /outside, and the value that property held before start.
     */
    private static final String[] HOSTS = {"dingding_host", "feishu_host", "welink_host"};
    private static final String[] PATHS = {"dingtalk", "feishu", "welink"};
    private static final String[] configured = new String[3];
    private static JobsBrowser server;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
        for (int i = 0; i < HOSTS.length; i++) {
            configured[i] = System.setProperty(HOSTS[i], "http://127.0.0.1:" + server.port + "/outside/" + PATHS[i] + "/");
        }
        DingTalkServlet.STATE.registerApp("dingdemoappkey01", "DingDemo@Secret1");
        FeishuServlet.STATE.registerApp("cli_demofeishu0001", "FeishuDemo@Secret1");
        WeLinkServlet.STATE.registerApp("20230001welinkdemo", "WeLinkDemo@Secret1");
    }

    @AfterAll
    static void stop() throws Exception {
        for (int i = 0; i < HOSTS.length; i++) {
            System.setProperty(HOSTS[i], configured[i]);
        }
        server.server.stop();
    }

    /** The app's page opened with a fresh code signs user id in, once; the same code or an unknown one signs no one in. */
    private static void assertCodeSignsInOnce(String page, String code, long id) throws Exception {
        JobsBrowser phone = server.newBrowser();
        // A fresh code answers 302 and leaves the phone's browser with a session; the expected
        // text uses the T-prefixed true name that insertUser was given.
        assertEquals(302, phone.get(page + code).statusCode());
        assertTrue(phone.get("reports/today").body().contains("Signed in as T" + id + " (" + id + ")"));
        phone.get("auth/logout.do");
        // Both the spent code and one made unknown by an x prefix must send a new browser to the
        // mobile login page with no session.
        for (String used : new String[] {code, "x" + code}) {
            JobsBrowser other = server.newBrowser();
            assertTrue(other.location(other.get(page + used)).contains("/login-mobile.html?redirect="), used);
            assertFalse(other.get("reports/today").body().contains("Signed in as"), used);
        }
    }

    @Test
    void dingTalkCodeSignsInTheUserOfTheContactsPhone() throws Exception {
        JobsBrowser.insertUser(92001, "im92001", "T92001", "13900092001", "im92001@example.com", null, null);
        // The contact's e-mail differs from the user's, so only the phone can link the two.
        DingTalkServlet.STATE.addUser("dd-92001", "13900092001", "someone@example.com");
        assertCodeSignsInOnce("index.html?apptype=dd&appkey=dingdemoappkey01&corpid=dingdemocorp0001&code=",
            DingTalkServlet.STATE.issueCode("dingdemoappkey01", "dd-92001"), 92001);
    }

    @Test
    void feishuCodeSignsInTheUserOfTheContactsPhone() throws Exception {
        JobsBrowser.insertUser(92002, "im92002", "T92002", "13900092002", "im92002@example.com", null, null);
        FeishuServlet.STATE.addUser("fs-92002", "13900092002", null);
        assertCodeSignsInOnce("index.html?apptype=feishu&flyBookAppId=cli_demofeishu0001&code=",
            FeishuServlet.STATE.issueCode("cli_demofeishu0001", "fs-92002"), 92002);
    }

    @Test
    void weLinkCodeSignsInTheUserOfTheContactsEmailWhenItHasNoPhone() throws Exception {
        JobsBrowser.insertUser(92003, "im92003", "T92003", "13900092003", "im92003@example.com", null, null);
        // The contact has no phone, so the sign-in has to fall back to matching the e-mail.
        WeLinkServlet.STATE.addUser("wl-92003", null, "im92003@example.com");
        assertCodeSignsInOnce("index.html?apptype=welink&client_id=20230001welinkdemo&code=",
            WeLinkServlet.STATE.issueCode("20230001welinkdemo", "wl-92003"), 92003);
    }

    @Test
    void loginPageGetsJsApiSignaturesOfFeishuAndDingTalk() throws Exception {
        String action = "auth/apiInterface/getAppTrdAuthData.do";
        String page = server.base + "login.html?apptype=feishu";
        JSONObject feishu = JSON.parseObject(server.newBrowser().get(action + "?entryRole=4&lightAppId=cli_demofeishu0001",
            "Referer", page + "#top").body()).getJSONObject("data").getJSONObject("config");
        assertTrue(FeishuServlet.STATE.verifySignature("cli_demofeishu0001", page, feishu.getString("nonce"),
            feishu.getLongValue("timestamp"), feishu.getString("signature")));

        // entry role 2 has no strategy: DingTalk's signing with the data center's DingTalk app, over the action's own URL
        JSONObject dd = JSON.parseObject(server.newBrowser().get(action + "?entryRole=2&agentId=7001", "Referer", page).body());
        assertEquals("dingdemocorp0001", dd.getString("corpId"));
        assertEquals("7001", dd.getString("agentId"));
        // The DingTalk signature is checked over the action's URL without its query, not over the
        // Referer page.
        assertTrue(DingTalkServlet.STATE.verifySignature("dingdemoappkey01", server.base + action, dd.getString("nonceStr"),
            dd.getLongValue("timeStamp"), dd.getString("signature")));
    }
}
