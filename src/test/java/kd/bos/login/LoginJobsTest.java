/*
 * Drives the sign-in module's basic jobs over HTTP, as a browser would, through one launcher
 * server that start opens before all tests and stop closes after them. Each test works through
 * browsers of its own taken from that server. The shared database carries lasting effects from
 * test to test, such as app log rows and wrong-password counts. Covered are the redirect of pages
 * without a session, password login and logout, the captcha and lock after wrong passwords, guest
 * access to forms, and the change of an expired password at login.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.login.utils.LoginUtils;

/** The jobs of the start, as a browser calls them through the launcher's server. */
class LoginJobsTest {

    /**
     * Shared by every test of the class: tests must not stop it, and each takes its clients from
     * it with newBrowser or newCaller.
     */
    private static JobsBrowser server;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        server.server.stop();
    }

    @Test
    void protectedPageWithoutSessionGoesToLoginPage() throws Exception {
        JobsBrowser client = server.newBrowser();
        // A plain page request without a session gets a 302 whose target is the login page with a
        // redirect parameter.
        HttpResponse<String> page = client.get("index.html");
        assertEquals(302, page.statusCode());
        assertTrue(client.location(page).contains("login.html?redirect="));
        // The same page asked for by script (X-Requested-With: XMLHttpRequest) gets JSON instead
        // of a redirect: error_code 100 and success false, which page code can read without
        // following a 302.
        JSONObject ajax = JSON.parseObject(client.get("index.html", "X-Requested-With", "XMLHttpRequest").body());
        assertEquals(100, ajax.getIntValue("error_code"));
        assertEquals(false, ajax.getBoolean("success"));
        HttpResponse<String> loginPage = client.get("login.html");
        assertEquals(200, loginPage.statusCode());
        // The login page itself is served without a session, and its form names auth/login.do.
        assertTrue(loginPage.body().contains("auth/login.do"));
    }

    @Test
    void passwordLoginThenLogout() throws Exception {
        JobsBrowser client = server.newBrowser();
        JSONObject ok = client.login("administrator", "Admin@123456", Map.of());
        assertEquals("0", ok.getString("errorcode"), ok.toJSONString());
        assertNotNull(ok.getString("RedirectURL"));
        // Taken while signed in, so the same id can be checked again after logout.
        String sessionId = client.sessionId(server.base);

        HttpResponse<String> portal = client.get("index.html");
        // Signed in, index.html still answers with a 302; its target is the page that shows the
        // signed-in state.
        assertEquals(302, portal.statusCode());
        assertTrue(client.get(client.location(portal)).body().contains("Signed in"));
        String page = client.get("reports/today").body();
        // reports/today names the session's user and id: Administrator is user 1, the id the log
        // query below counts by.
        assertTrue(page.contains("Signed in as Administrator (1)"), page);

        HttpResponse<String> logout = client.get("auth/logout.do");
        assertEquals(302, logout.statusCode());
        assertTrue(client.location(logout).endsWith("login.html"));
        // Logout ends the session on the server side: the old id no longer maps to a user.
        assertEquals(null, LoginUtils.getUserIdFromSession(sessionId, true));
        // A fresh caller sending the old cookie by hand is redirected again, so the ended id opens
        // nothing.
        HttpResponse<String> after = server.newCaller().get("index.html", "Cookie", "KERPSESSIONID=" + sessionId);
        assertEquals(302, after.statusCode());
        // At least two rows rather than exactly two: the login and the logout each add one, and
        // the table can also hold rows of other logins of user 1.
        int logs = DB.query(DBRoute.base, "select count(*) from t_log_app where fuserid = ?", new Object[] {"1"},
            rs -> rs.next() ? rs.getInt(1) : 0);
        assertTrue(logs >= 2, "login and logout logs: " + logs);
    }

    @Test
    void wrongPasswordsAskForCaptchaThenLock() throws Exception {
        JobsBrowser client = server.newBrowser();
        // An empty user name gets only the bare wrong-name-or-password message, with no count of
        // tries.
        JSONObject empty = client.login("", "x", Map.of());
        assertEquals("用户名或密码错误。", empty.getString("description"), empty.toJSONString());
        // Each wrong password of demo raises the count the message reports: 1, then 2, then 3.
        for (int i = 1; i <= 3; i++) {
            JSONObject wrong = client.login("demo", "Wrong@0000", Map.of());
            assertTrue(wrong.getString("description").startsWith("用户名或密码错误。已连续输错" + i + "次"), wrong.toJSONString());
        }
        // The next wrong try reports no count; the reply sets needVerifyCode instead.
        JSONObject needCode = client.login("demo", "Wrong@0000", Map.of());
        assertEquals(true, needCode.getBoolean("needVerifyCode"), needCode.toJSONString());

        JSONObject captcha = JSON.parseObject(client.get("auth/getVerifyCode.do").body());
        String content = captcha.getString("content");
        // content is a data URL: the Base64 after the first comma must decode to an image that
        // ImageIO can read, since read returns null for bytes it does not recognise.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(content.substring(content.indexOf(',') + 1)))));
        // A wrong captcha answer leaves needVerifyCode set.
        JSONObject badCode = client.login("demo", "Wrong@0000",
            Map.of("verifyCodeToken", captcha.getString("verifyCodeToken"), "verifyCode", "----"));
        assertEquals(true, badCode.getBoolean("needVerifyCode"), badCode.toJSONString());

        JSONObject last = null;
        for (int i = 4; i <= 5; i++) {
            JSONObject code = JSON.parseObject(client.get("auth/getVerifyCode.do").body());
            String token = code.getString("verifyCodeToken");
            // Each try gets a fresh captcha, and its right answer is read from the login cache
            // under the token, so both tries get past the captcha and are judged on the password
            // alone.
            last = client.login("demo", "Wrong@0000",
                Map.of("verifyCodeToken", token, "verifyCode", CacheLoginData.getAttribute("login_verifycode", token)));
        }
        // After these two the reply speaks of a lock (锁定).
        assertTrue(last.getString("description").contains("锁定"), last.toJSONString());
        JSONObject code = JSON.parseObject(client.get("auth/getVerifyCode.do").body());
        String token = code.getString("verifyCodeToken");
        // Even the right password with a right captcha now gets only the lock message.
        JSONObject locked = client.login("demo", "Demo@123456",
            Map.of("verifyCodeToken", token, "verifyCode", CacheLoginData.getAttribute("login_verifycode", token)));
        assertTrue(locked.getString("description").contains("锁定"), locked.toJSONString());
    }

    @Test
    void guestSeesOnlyTheFormThatAdmitsGuests() throws Exception {
        // demo_guest_form opens for userId=Guest without any login and shows user -1.
        String page = server.newBrowser().get("form.html?userId=Guest&formId=demo_guest_form").body();
        assertTrue(page.contains("Signed in as Guest (-1)"), page);
        // A new browser, so nothing from the first guest request goes along with this one.
        JobsBrowser guest = server.newBrowser();
        // demo_member_form does not admit guests: the reply is a redirect to the login page under
        // /ierp.
        String location = guest.location(guest.get("form.html?userId=Guest&formId=demo_member_form"));
        assertTrue(location.contains("/ierp/login.html?redirect="), location);
    }

    @Test
    void expiredPasswordIsChangedAtLoginThenTheNewOneLogsIn() throws Exception {
        // host data: user expired's password was set 100 days ago; the default strategy's passwords last 90 days
        JobsBrowser client = server.newBrowser();
        // Login stops with needChangePwd 1 and a randomCode; that code, sent back with the user
        // name in the phone field, authorises the reset below.
        JSONObject expired = client.login("expired", "Expired@123456", Map.of());
        assertEquals(1, expired.getIntValue("needChangePwd"), expired.toJSONString());
        assertEquals("密码已过期，请修改密码。", expired.getString("message"));

        // A mutable copy: Map.of is fixed, while the encrypted password fields are added now and
        // replaced later with putAll.
        Map<String, String> change = new LinkedHashMap<>(Map.of("passwordWarning", "true", "phone", "expired",
            "randomCode", expired.getString("randomCode")));
        // A seven-character password: the reply says passwords may not be shorter than eight
        // characters, and nothing is saved.
        change.putAll(client.encryptedPassword(null, "Short@1"));
        JSONObject weak = JSON.parseObject(client.postForm("auth/resetPassword/resetPassword.do", change).body());
        assertEquals("密码长度不能少于8位。", weak.getString("msg"), weak.toJSONString());
        // putAll onto the same map: entries under keys already present replace those of the
        // refused password, and the randomCode is sent again.
        change.putAll(client.encryptedPassword(null, "Fresh@24680"));
        JSONObject saved = JSON.parseObject(client.postForm("auth/resetPassword/resetPassword.do", change).body());
        assertEquals(true, saved.getBoolean("success"), saved.toJSONString());

        // The new password logs in at once, and needChangePwd is absent from the reply.
        JSONObject ok = client.login("expired", "Fresh@24680", Map.of());
        assertEquals("0", ok.getString("errorcode"), ok.toJSONString());
        assertNull(ok.get("needChangePwd"));
        assertTrue(client.get("reports/today").body().contains("Signed in as Expired (101)"));
        client.get("auth/logout.do");
    }
}
