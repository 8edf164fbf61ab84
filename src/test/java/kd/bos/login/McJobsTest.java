/*
 * Exercises the management console with mc.accountid set, so the launcher's server starts as a
 * console. One test logs in with systemType mc and checks three things: the redirect to the
 * console page, the signed-in report page, and the retry warning after a wrong password. The other
 * test seeds the config center with tenant data and calls dbSetting.do steps in order. Database
 * settings are refused until doAuth accepts the database password. After that, doDatabase, doNext
 * and doConfirm answer, and the connection test fails because the console's database server is
 * absent from this machine.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.encrypt.Encrypters;
import kd.bos.login.mc.service.MCService;
import kd.bos.login.utils.MCUtils;
import kd.bos.login.utils.ZKUtils;

/** The management console: its back-office login and its setup service, as the console's pages call them. */
class McJobsTest {

    private static JobsBrowser server;

    @BeforeAll
    static void start() throws Exception {
        // this host is a management console: its own data center
        System.setProperty("mc.accountid", "100001");
        server = JobsBrowser.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty("mc.accountid");
        server.server.stop();
    }

    private static JSONObject mcLogin(JobsBrowser browser, String user, String password) throws Exception {
        // The extra systemType field selects the console login instead of the normal one.
        return browser.login(user, password, Map.of("systemType", "mc"));
    }

    @Test
    void consoleLogin() throws Exception {
        JobsBrowser browser = server.newBrowser();
        JSONObject ok = mcLogin(browser, "mcadmin", "Mc@123456");
        assertEquals("0", ok.getString("errorcode"), ok.toJSONString());
        assertTrue(ok.getString("RedirectURL").contains("mc_main_console"), ok.toJSONString());
        String page = browser.get("reports/today").body();
        assertTrue(page.contains("Signed in as MC Admin (9001)"), page);
        browser.get("auth/logout.do");

        // A wrong password through a caller with no session answers with a description of the
        // remaining retries.
        JSONObject wrong = mcLogin(server.newCaller(), "mcadmin", "Wrong@0000");
        assertTrue(wrong.getString("description").contains("次重试机会"), wrong.toJSONString());
    }

    /**
     * Each step uses a fresh caller without cookies, so the progress that doAuth unlocks is kept
     * on the server, not in a session.
     */
    private static JSONObject setting(String query) throws Exception {
        return JSON.parseObject(server.newCaller().get("auth/mcServer/dbSetting.do?" + query).body());
    }

    @Test
    void consoleSetupNeedsTheDatabasePassword() throws Exception {
        // a console set up before: the config center holds its tenant data (system database instance)
        ZKUtils.setZkData(MCService.getZKUrl(), MCService.getZKCommonPropPath("mc.tenant.demo.data"),
            MCUtils.getTenantData("mysql", 2, "localhost", 3306, "root", Encrypters.encode("Db@123456"), "mc"));

        // Before doAuth has succeeded, asking for the database settings answers 400.
        assertEquals("400", setting("type=doDatabase").getString("errorcode"));
        JSONObject wrong = setting("type=doAuth&dbpassword=" + Base64.getEncoder().encodeToString("guess".getBytes()));
        // After one wrong guess the message reports four tries left.
        assertTrue(wrong.getString("description").contains("仍可尝试4次"), wrong.toJSONString());
        // The password is sent Base64-encoded, matching the value stored with Encrypters.encode
        // above.
        JSONObject auth = setting("type=doAuth&dbpassword=" + Base64.getEncoder().encodeToString("Db@123456".getBytes()));
        assertEquals("100", auth.getString("errorcode"), auth.toJSONString());

        JSONObject db = JSON.parseObject(setting("type=doDatabase").getString("data"));
        assertEquals("localhost", db.getString("dbhost"), db.toJSONString());
        // The settings come back without the stored password.
        assertNull(db.get("dbpassword"));

        // doNext with conf=doUrl stores the service URL, and doConfirm then returns it.
        assertEquals("100", setting("type=doNext&conf=doUrl&mcserviceurl=http://localhost:8080").getString("errorcode"));
        JSONObject confirm = JSON.parseObject(setting("type=doConfirm").getString("data"));
        assertEquals("http://localhost:8080", confirm.getString("mcserviceurl"), confirm.toJSONString());

        // the console's own database server (MySQL here) is not on this machine: the setup stops at the connection
        JSONObject test = setting("type=doTestDatabase&dbtype=1&dbhost=localhost&dbport=3306&dbinstance=mc&dbuser=root&dbpassword="
            + Base64.getEncoder().encodeToString("Db@123456".getBytes()));
        assertEquals("数据库连接失败，请检查配置参数！", test.getString("description"), test.toJSONString());
    }
}
