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

/**
 * In-app login of data center 100001 from DingTalk, Feishu and WeLink (LoginFilter's third-party app path) and the JS-API
 * signatures the login page asks for, through the launcher's server. The platforms' open APIs are the stand-ins under
 * /outside with their demo apps and contacts; the phone's app is played by their authorize page.
 */
class ImAppJobsTest {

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
    }

    @AfterAll
    static void stop() throws Exception {
        for (int i = 0; i < HOSTS.length; i++) {
            System.setProperty(HOSTS[i], configured[i]);
        }
        server.server.stop();
    }

    /**
     * The platform's app of a demo contact (outside-data.json) opens the module's page with a fresh code: Demo signed in,
     * once; the same code or an unknown one signs no one in.
     */
    private static void assertContactSignsInOnce(String platform, String appId, String contact, String page) throws Exception {
        JobsBrowser phone = server.newBrowser();
        String opened = phone.location(phone.get("http://127.0.0.1:" + server.port + "/outside/" + platform
            + "/authorize?appid=" + appId + "&userid=" + contact + "&redirect_uri=" + JobsBrowser.encode(server.base + page)));
        assertEquals(302, phone.get(opened).statusCode());
        assertTrue(phone.get("reports/today").body().contains("Signed in as Demo (100)"));
        phone.get("auth/logout.do");
        for (String used : new String[] {opened, opened + "x"}) {
            JobsBrowser other = server.newBrowser();
            assertTrue(other.location(other.get(used)).contains("/login-mobile.html?redirect="), used);
            assertFalse(other.get("reports/today").body().contains("Signed in as"), used);
        }
    }

    @Test
    void dingTalkCodeSignsInTheUserOfTheContactsPhone() throws Exception {
        assertContactSignsInOnce("dingtalk", "dingdemoappkey01", "dd-demo",
            "index.html?apptype=dd&appkey=dingdemoappkey01&corpid=dingdemocorp0001");
    }

    @Test
    void feishuCodeSignsInTheUserOfTheContactsPhone() throws Exception {
        assertContactSignsInOnce("feishu", "cli_demofeishu0001", "fs-demo", "index.html?apptype=feishu&flyBookAppId=cli_demofeishu0001");
    }

    @Test
    void weLinkCodeSignsInTheUserOfTheContactsEmailWhenItHasNoPhone() throws Exception {
        assertContactSignsInOnce("welink", "20230001welinkdemo", "wl-demo", "index.html?apptype=welink&client_id=20230001welinkdemo");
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
        assertTrue(DingTalkServlet.STATE.verifySignature("dingdemoappkey01", server.base + action, dd.getString("nonceStr"),
            dd.getLongValue("timeStamp"), dd.getString("signature")));
    }
}
