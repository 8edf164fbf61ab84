/*
 * Drives SMS login, password reset by SMS code, the mobile login page and tenant switching the way
 * a browser calls them, against a server started once for the class. The host setting "url" is
 * pointed at /outside/sms on that same server, so every code sent can be read back from
 * MessageOutbox by phone number. Picture codes are not read from images: captcha and the reset
 * tests take the expected text straight from CacheLoginData under the token the server returned.
 * stop puts the previous "url" back and stops the server.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.message.api.MessageOutbox;

/** SMS login, password reset by SMS code, the mobile login page and the tenant switch, as a browser calls them. */
class SmsResetMobileJobsTest {

    private static JobsBrowser server;
    private static String gatewayUrl;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
        // the SMS gateway stand-in is served by this server (host setting "url" names port 8080)
        gatewayUrl = System.setProperty("url", "http://127.0.0.1:" + server.port + "/outside/sms");
    }

    @AfterAll
    static void stop() throws Exception {
        System.setProperty("url", gatewayUrl);
        server.server.stop();
    }

    /** The SMS login page's picture code: its token and text. */
    private static String captcha(JobsBrowser client) throws Exception {
        // The picture code's text is stored in the cache under "login_verifycode", keyed by the
        // token that getVerifyCode.do returns. The result is the query fragment that
        // sendMessage.do expects.
        String token = JSON.parseObject(client.get("auth/getVerifyCode.do").body()).getString("verifyCodeToken");
        return "verifyCodeToken=" + token + "&verifyCode=" + CacheLoginData.getAttribute("login_verifycode", token);
    }

    private static String codeIn(String phone) {
        // Takes the first run of six digits in the last message sent to the phone; a message with
        // none fails the assertion. For example, a text containing "code 482915" yields "482915".
        Matcher matcher = Pattern.compile("(\\d{6})").matcher(MessageOutbox.lastTo(phone).text);
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    void smsLoginOfAdministratorGetsCodeThroughGatewayAndSession() throws Exception {
        JobsBrowser client = server.newBrowser();
        JSONObject sent = JSON.parseObject(client.get("auth/smsLogin/sendMessage.do?user=administrator&" + captcha(client)).body());
        assertEquals(true, sent.getBoolean("success"), sent.toJSONString());
        // The code for user administrator is read from the messages sent to 13800000001.
        String code = codeIn("13800000001");

        // "000000x" has seven characters, so it cannot match the six-digit code.
        JSONObject wrong = JSON.parseObject(client.get("auth/smsLogin/login.do?user=administrator&smsCode=000000x").body());
        assertEquals("手机验证码错误或已过期。", wrong.getString("msg"));
        JSONObject ok = JSON.parseObject(client.get("auth/smsLogin/login.do?user=administrator&smsCode=" + code).body());
        assertEquals(0, ok.getIntValue("errorcode"), ok.toJSONString());
        assertNotNull(ok.getString("accesstoken"));
        assertTrue(client.get("reports/today").body().contains("Signed in as Administrator (1)"));
        client.get("auth/logout.do"); // administrator may hold one session only; other tests log in as him
        // A fresh browser sending the same code is refused.
        JSONObject again = JSON.parseObject(server.newBrowser().get("auth/smsLogin/login.do?user=administrator&smsCode=" + code).body());
        assertEquals(false, again.getBoolean("success"), "a code logs in once");
    }

    @Test
    void codesToAnOrdinaryUsersPhoneStopBehindTheLicence() throws Exception {
        // The user's own phone number is given as the user.
        JobsBrowser.insertUser(91002, "smsuser", "T91002", "13900091002", "91002@example.com", null, "Old@135790");
        JobsBrowser client = server.newBrowser();
        JSONObject sms = JSON.parseObject(client.get("auth/smsLogin/sendMessage.do?user=13900091002&" + captcha(client)).body());
        assertEquals("校验码发送失败。", sms.getString("msg"), sms.toJSONString());

        // The reset picture code's token comes back as "vCode". Its text is cached under
        // "resetpwd" with the phone parameter and the token joined together as the key.
        String token = JSON.parseObject(client.get("auth/resetPassword/getVerifyCode.do?phone=13900091002").body()).getString("vCode");
        String picture = CacheLoginData.getAttribute("resetpwd", "13900091002" + token);
        client.get("auth/resetPassword/verifyCode.do?phone=13900091002&token=" + token + "&vCode=" + picture);
        // verifyPhone takes the picture token, not its text, as vCode.
        JSONObject reset = JSON.parseObject(client.get("auth/resetPassword/verifyPhone.do?phone=13900091002&vCode=" + token).body());
        assertEquals("验证码发送失败。", reset.getString("msg"), reset.toJSONString());
        // Both refusals happen before anything is written to the outbox.
        assertNull(MessageOutbox.lastTo("13900091002"));
    }

    @Test
    void resetPasswordBySmsCodeThenLogInWithTheNewOne() throws Exception {
        // "security" is one of the built-in admin names (AdminUtils), whose codes go out through the SMS gateway
        JobsBrowser.insertUser(91001, "security", "T91001", "13900091001", "91001@example.com", null, "Old@135790");
        JobsBrowser client = server.newBrowser();
        // Here the phone parameter carries the user name "security". The reset runs in a fixed
        // order: picture token, picture check, SMS send, SMS code check, and then resetPassword
        // with the randomCode that the SMS check returned.
        String token = JSON.parseObject(client.get("auth/resetPassword/getVerifyCode.do?phone=security").body()).getString("vCode");
        String picture = CacheLoginData.getAttribute("resetpwd", "security" + token);
        JSONObject checked = JSON.parseObject(client.get("auth/resetPassword/verifyCode.do?phone=security&token=" + token + "&vCode=" + picture).body());
        assertEquals(true, checked.getBoolean("success"), checked.toJSONString());
        JSONObject sent = JSON.parseObject(client.get("auth/resetPassword/verifyPhone.do?phone=security&vCode=" + token).body());
        assertEquals(true, sent.getBoolean("success"), sent.toJSONString());

        JSONObject verified = JSON.parseObject(client.get("auth/resetPassword/verifyPhoneCode.do?phone=security&code=" + codeIn("13900091001")).body());
        assertEquals(true, verified.getBoolean("success"), verified.toJSONString());
        // The form's password fields come from encryptedPassword; phone and randomCode are added
        // after it.
        Map<String, String> form = client.encryptedPassword(null, "New@Pass2468");
        form.put("phone", "security");
        form.put("randomCode", verified.getString("randomCode"));
        JSONObject reset = JSON.parseObject(client.postForm("auth/resetPassword/resetPassword.do", form).body());
        assertEquals(true, reset.getBoolean("success"), reset.toJSONString());

        // Only the new password logs in; the old one gets the wrong-credentials description.
        assertEquals("0", server.newBrowser().login("security", "New@Pass2468", Map.of()).getString("errorcode"));
        assertTrue(server.newBrowser().login("security", "Old@135790", Map.of()).getString("description").startsWith("用户名或密码错误。"));
    }

    @Test
    void mobileLoginPageListsTheDataCentersAndItsFormLogsIn() throws Exception {
        JobsBrowser.insertUser(91004, "mobileuser", "T91004", "13900091004", "91004@example.com", null, "Mobile@2468");
        JobsBrowser client = server.newBrowser();
        // The redirect parameter carries a quote and angle brackets, which must come back
        // HTML-escaped in the form's hidden value.
        String page = client.get("auth/mobileLogin/login.do?redirect=%22%3E%3Cscript%3E").body();
        // Captures the value of the option labelled "Demo account" in the accountId select.
        Matcher option = Pattern.compile("<select name=\"accountId\".*?<option value='(\\w+)'>Demo account").matcher(page);
        assertTrue(option.find(), page);
        assertTrue(page.contains("value=\"&quot;&gt;&lt;script&gt;\""), "redirect is escaped");
        // Choosing that option fills the hidden accountId with 100001.
        assertTrue(client.get("auth/mobileLogin/login.do?accountId=" + option.group(1)).body()
            .contains("<input type=\"hidden\" id=\"accountId\" name=\"accountId\" value=\"100001\">"));

        assertEquals("0", client.login("mobileuser", "Mobile@2468", Map.of("accountId", option.group(1))).getString("errorcode"));
        assertTrue(client.get("reports/today").body().contains("Signed in as T91004 (91004)"));
    }

    @Test
    void switchTenantsMovesTheSignedInUserOfTheYunzhijiaIdUnlessTheTenantForbidsIt() throws Exception {
        // The sixth insertUser argument, 7091003, is the id that the switch request names as
        // userid.
        JobsBrowser.insertUser(91003, "switcher", "T91003", "13900091003", "91003@example.com", "7091003", "Switch@2468");
        String path = "auth/switchTenant/switchTenants.do?tenantId=demo&userid=7091003";
        JobsBrowser client = server.newBrowser();
        // Without a session, the switch answers with the same body as a forbidden switch.
        assertEquals("forbid_switchTenant", client.get(path).body(), "no one is signed in");
        assertEquals("0", client.login("switcher", "Switch@2468", Map.of()).getString("errorcode"));
        // There is no earlier value to keep, so the finally block clears the property.
        System.setProperty("demo_bos_svc_forbid_switchTenant", "true");
        try {
            assertEquals("forbid_switchTenant", client.get(path).body());
        } finally {
            System.clearProperty("demo_bos_svc_forbid_switchTenant");
        }
        // With the property cleared, the switch redirects to index.html and the session now
        // belongs to the switched user.
        HttpResponse<String> switched = client.get(path);
        assertEquals(302, switched.statusCode());
        assertTrue(client.location(switched).endsWith("/index.html"));
        assertTrue(client.get("reports/today").body().contains("Signed in as T91003 (91003)"));
    }
}
