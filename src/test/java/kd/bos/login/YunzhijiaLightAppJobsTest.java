package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.outside.YunzhijiaServlet;
import kd.bos.session.SessionDAOFactory;

/**
 * Yunzhijia light apps opening the module with the app's ticket (the filter's mobile path), and the public cloud's
 * scan and passport logins; the Yunzhijia server is the stand-in served by the same server under /outside.
 */
class YunzhijiaLightAppJobsTest {

    private static final String[] YZJ = {"tenantCode", "yzj"};
    /** administrator's openid (host data) */
    private static final String OPENID = "5f0c2a7e9d4b11ef8a3d0242ac120002";
    private static final String LIGHT_APP = "500200001";

    private static JobsBrowser server;
    private static String privateHost;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
        YunzhijiaServlet.registerApp(LIGHT_APP, System.getProperty("yzj.AppSecrest." + LIGHT_APP));
        // the settings name port 8080; the stand-in is served by this server
        privateHost = System.setProperty("yzj.XtHost", "http://127.0.0.1:" + server.port + "/outside/yunzhijia-private");
    }

    @AfterAll
    static void stop() throws Exception {
        System.setProperty("yzj.XtHost", privateHost);
        server.server.stop();
    }

    @Test
    void privateCloudLightAppOpensSignedInByTheUsersMobile() throws Exception {
        // the Yunzhijia app of administrator (mobile 13800000001, network 20003) opens light app 500200001
        String ticket = YunzhijiaServlet.issueTicket(LIGHT_APP, "20003", OPENID, "13800000001");
        JobsBrowser phone = server.newBrowser();
        HttpResponse<String> opened = phone.get("mobile.html?appid=" + LIGHT_APP + "&ticket=" + ticket, YZJ);
        assertEquals(302, opened.statusCode(), opened.body());
        assertEquals(server.base + "mobile.html?appid=" + LIGHT_APP + "&ticket=" + ticket, phone.location(opened));
        assertEquals(200, phone.get(phone.location(opened), YZJ).statusCode());
        assertEquals("100003", SessionDAOFactory.getSessionDAO(phone.sessionId(server.base)).getAttribute("accountId"));
        assertTrue(phone.get("reports/today", YZJ).body().contains("Signed in as Administrator (1)"));
        phone.get("auth/logout.do", YZJ);

        // the legacy API counts a ticket once; a mobile without a user here gets no session
        for (String refused : new String[] {ticket, YunzhijiaServlet.issueTicket(LIGHT_APP, "20003", "x", "13900000099")}) {
            JobsBrowser other = server.newBrowser();
            String page = StringEscapeUtils.unescapeJava(other.get("mobile.html?appid=" + LIGHT_APP + "&ticket=" + refused, YZJ).body());
            assertTrue(page.contains("账号未同步"), page);
            assertNull(other.sessionId(server.base));
        }
    }
}
