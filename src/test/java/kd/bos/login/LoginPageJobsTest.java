/*
 * Calls the support actions that the login page and the main page use, with one launcher server
 * shared by the class and new browsers for each test. start adds two users of data center 100001,
 * pageuser and languser, whose phones and passwords the tests rely on. The login-config rows that
 * the first test adds are deleted in a finally block, and the system property set by the template
 * test is put back afterwards. The tests cover the data-center list and custom login-page data,
 * checks made before login (user, captcha, phone number), the language switch, an outside app's
 * binding flag, the kicked-out message, and the files of a login-page template.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.session.EncreptSessionUtils;

/**
 * The login page's support calls (auth/apiInterface/*.do, auth/*.do), the main page's language and session calls, and
 * the files of a custom login-page template (/kdctlres/...).
 */
class LoginPageJobsTest {

    private static JobsBrowser server;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
        // pageuser collects wrong tries below and languser gets two rival sessions; both act only
        // on these two users.
        JobsBrowser.insertUser(2201, "pageuser", "T2201", "13800002201", "2201@example.com", null, "Page@2468");
        JobsBrowser.insertUser(2202, "languser", "T2202", "13800002202", "2202@example.com", null, "Lang@2468");
    }

    @AfterAll
    static void stop() throws Exception {
        server.server.stop();
    }

    /**
     * GETs a path with the browser's cookies and parses the body as one JSON object; a body that
     * is not JSON makes the parser throw, which fails the test.
     */
    private static JSONObject json(JobsBrowser browser, String path) throws Exception {
        return JSON.parseObject(browser.get(path).body());
    }

    @Test
    void dataCentersCustomDataAndUserSourceTypeOfTheTenant() throws Exception {
        JobsBrowser page = server.newBrowser();
        // Tenant sso offers exactly one data center, 100002.
        JSONArray sso = JSON.parseArray(page.get("auth/apiInterface/getAllDatacenters.do?tenantCode=sso").body());
        assertEquals(1, sso.size(), sso.toJSONString());
        assertEquals("100002", sso.getJSONObject(0).getString("accountId"));
        // Without tenantCode, the default tenant's list starts with 100001.
        assertEquals("100001", JSON.parseArray(page.get("auth/apiInterface/getAllDatacenters.do").body()).getJSONObject(0).getString("accountId"));

        // Fixed fids let the finally block delete exactly these rows.
        String insert = "insert into t_bas_login_config (fid, fkey, fvalue, fis_syn_common, flocaleid) values (?, ?, ?, '0', ?)";
        // defaultusersourcetype exists only under zh_CN, while l2title exists under both zh_CN and
        // en_US, so one en_US request shows both a direct value and the zh_CN fallback.
        DB.execute(DBRoute.base, insert, new Object[] {922001L, "defaultusersourcetype", "3", "zh_CN"});
        DB.execute(DBRoute.base, insert, new Object[] {922002L, "l2title", "欢迎", "zh_CN"});
        DB.execute(DBRoute.base, insert, new Object[] {922003L, "l2title", "Welcome", "en_US"});
        try {
            JSONObject custom = json(page, "auth/apiInterface/getCustomData.do?language=en_US");
            assertEquals("Welcome", custom.getString("l2title"));
            assertEquals("3", custom.getString("defaultusersourcetype"), "missing in en_US: the zh_CN value");
            assertTrue(custom.getString("languages").contains("en_US"));
            // the default user source type holds only where the data center offers it (sso: [3]), else COSMIC (2)
            assertEquals(3, json(page, "auth/apiInterface/queryParameters.do?tenantCode=sso").getIntValue("defaultUserSourceType"));
            assertEquals(2, json(page, "auth/apiInterface/queryParameters.do").getIntValue("defaultUserSourceType"));
        } finally {
            // Runs even when an assertion fails, so the three rows never reach later getCustomData
            // or queryParameters calls.
            DB.execute(DBRoute.base, "delete from t_bas_login_config where fid in (922001, 922002, 922003)", null);
        }
    }

    @Test
    void userAndPhoneChecksBeforeLogin() throws Exception {
        JobsBrowser page = server.newBrowser();
        // checkUserExisting looks users up by phone: pageuser's number is found, an unused one is
        // not.
        assertEquals(true, json(page, "auth/apiInterface/checkUserExisting.do?phone=13800002201").getBoolean("success"));
        assertEquals(false, json(page, "auth/apiInterface/checkUserExisting.do?phone=13800002299").getBoolean("success"));

        // Before any wrong try, pageuser needs no captcha.
        assertEquals(false, json(page, "auth/apiInterface/isNeedDisplayVerify.do?user=pageuser").getBoolean("isNeed"));
        // Three wrong passwords, each refused with a non-zero errorcode.
        for (int i = 0; i < 3; i++) {
            assertNotEquals("0", page.login("pageuser", "Wrong@2468", Map.of()).getString("errorcode"));
        }
        assertEquals(true, json(page, "auth/apiInterface/isNeedDisplayVerify.do?user=pageuser").getBoolean("isNeed"),
            "the default strategy asks for a code from the 3rd wrong try on");

        // pageuser's number, given without an area prefix, passes with errorcode 0.
        assertEquals("0", json(page, "auth/verifyPhoneNumber.do?user=13800002201").getString("errorcode"));
        // With a prefix and a dash, the area is checked first: 852 gets the format error
        // (手机号格式不正确), while 999 gets the unsupported country-or-area reply.
        assertEquals("手机号格式不正确。", json(page, "auth/verifyPhoneNumber.do?user=852-1234567").getString("description"));
        assertEquals("不支持该国家或地区的手机号。", json(page, "auth/verifyPhoneNumber.do?user=999-12345678").getString("description"));
        // Each area code the page offers counts as supported: with the number 0 every one gets the
        // format error, never the unsupported-area reply.
        JSONArray areas = json(page, "auth/getCountryAreaCodes.do").getJSONArray("areaCodes");
        for (int i = 0; i < areas.size(); i++) {
            String area = areas.getJSONObject(i).getString("code");
            assertEquals("手机号格式不正确。", json(page, "auth/verifyPhoneNumber.do?user=" + area + "-0").getString("description"), area);
        }
    }

    @Test
    void languageSwitchBindingFlagAndKickedOutMessageOfASession() throws Exception {
        JobsBrowser first = server.newBrowser();
        // first holds the session that the second browser later takes over.
        assertEquals("0", first.login("languser", "Lang@2468", Map.of()).getString("errorcode"));
        JSONObject language = json(first, "api/login/getUserLanguage.do");
        // userId joins the data center and the user id: 100001_2202.
        assertEquals("100001_2202", language.getString("userId"));
        assertEquals("zh_CN", language.getString("language"));
        // switched is true only when the language changes; a second switch to en_US, already
        // current, reports false.
        assertEquals(true, json(first, "auth/apiInterface/switchLanguage.do?language=en_US").getBoolean("switched"));
        assertEquals("en_US", json(first, "api/login/getUserLanguage.do").getString("language"));
        assertEquals(false, json(first, "auth/apiInterface/switchLanguage.do?language=en_US").getBoolean("switched"));

        // an outside app that got a ticket of the session binds to it (REST login API) and asks whether it is still online
        JobsBrowser app = server.newCaller();
        // An app token for demo_app in data center 100001, got with its id and secret;
        // api/login.do needs it below.
        String appToken = JSON.parseObject(app.post("api/getAppToken.do", "application/json", new JSONObject().fluentPut("appId", "demo_app")
            .fluentPut("appSecret", "DemoApp@Secret1").fluentPut("accountId", "100001").toJSONString()).body()).getJSONObject("data").getString("app_token");
        // The KDTicket is first's session id, encrypted, so the app's login refers to that browser
        // session.
        String ticket = EncreptSessionUtils.encryptSessionId(first.sessionId(server.base));
        // With needbinding set, the reply's data carries a bindingflag, and verifyBindingFlag.do
        // reports the bound session as online.
        JSONObject bound = JSON.parseObject(app.post("api/login.do", "application/json", new JSONObject().fluentPut("apptoken", appToken)
            .fluentPut("accountId", "100001").fluentPut("KDTicket", ticket).fluentPut("needbinding", "true").toJSONString()).body());
        String flag = bound.getJSONObject("data").getString("bindingflag");
        assertNotNull(flag, bound.toJSONString());
        assertEquals(true, json(app, "auth/apiInterface/verifyBindingFlag.do?bindingflag=" + flag).getBoolean("online"));

        JobsBrowser second = server.newBrowser();
        JSONObject refused = second.login("languser", "Lang@2468", Map.of());
        // A second login of the same user while first is online is refused with errorcode 310 and
        // a randomCode.
        assertEquals("310", refused.getString("errorcode"), refused.toJSONString());
        // Sending that randomCode back with isKickedOut 1 confirms the takeover and ends first's
        // session.
        JSONObject kicking = second.login("languser", "Lang@2468", Map.of("isKickedOut", "1", "randomCode", refused.getString("randomCode")));
        assertEquals("0", kicking.getString("errorcode"), kicking.toJSONString());
        // first learns why: the message says the user logged in on another machine and was forced
        // offline.
        String message = json(first, "auth/apiInterface/getLoginErrorMessage.do").getString("message");
        assertTrue(message.contains("在其他机器登录，您被迫下线"), message);
        assertEquals("", json(first, "auth/apiInterface/getLoginErrorMessage.do").getString("message"), "shown once");
        // The app's binding follows the ended session: the flag now reports offline.
        assertEquals(false, json(app, "auth/apiInterface/verifyBindingFlag.do?bindingflag=" + flag).getBoolean("online"));
        assertTrue(first.location(first.get("index.html")).contains("login.html?redirect="), "the first session ended");
        second.get("auth/logout.do");
    }

    @Test
    void signedInUserGetsFilesOfTheTemplatePackage(@TempDir Path unzip) throws Exception {
        // tpluser is added here rather than in start, and only this test uses it.
        JobsBrowser.insertUser(93001, "tpluser", "Template User", "13900093001", "tpl@example.com", null, "Tpl@135790");
        // Points the row of attachment 1001 at a zip served by the same test server.
        DB.execute(DBRoute.base, "update t_host_attachment set furl = ? where fpkid = '1001'",
            new Object[] {"http://127.0.0.1:" + server.port + "/fileserver/demo-login-template.zip"});
        // The package is unzipped under JUnit's temporary directory; setProperty returns the old
        // value for the finally block.
        String root = System.setProperty("download.plugin_temp.unzip_path", unzip.toString());
        try {
            JobsBrowser browser = server.newBrowser();
            assertEquals("0", browser.login("tpluser", "Tpl@135790", Map.of()).getString("errorcode"));
            // Both files come from the unzipped package; the checks match the first line of its
            // script and of its stylesheet.
            assertTrue(browser.get("kdctlres/demo_login/login.js").body().startsWith("// Demo login-page template: script"));
            assertTrue(browser.get("kdctlres/demo_login/login.css").body().startsWith("/* Demo login-page template: stylesheet */"));
            // A template name with no package gets the page saying the URL is wrong (访问的URL不正确).
            assertTrue(browser.get("kdctlres/no_template/login.js").body().contains("访问的URL不正确"));
        } finally {
            // Restores the old value, or clears the property when it was unset before.
            if (root == null) {
                System.clearProperty("download.plugin_temp.unzip_path");
            } else {
                System.setProperty("download.plugin_temp.unzip_path", root);
            }
        }
    }
}
