/*
 * Tests the e-mail password reset end to end against a GreenMail SMTP server that listens on a
 * free local port. start() points the mail channel row with fid 2 at that port, after saving the
 * row's old port. stop() writes that port back before shutting down both servers, so both tests
 * depend on that row and on the channel user registered in GreenMail. askForMail makes the
 * forgotten-password page's three calls in order, reading the picture code from the login cache
 * instead of the image. One test follows the mailed link to a new password and a login; the other
 * breaks the channel password and checks that no mail reaches the user.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Password reset by e-mail: the reset link goes out through the tenant's mail channel to an SMTP server on this machine. */
class MailResetJobsTest {

    private static JobsBrowser server;
    private static GreenMail smtp;
    private static String channelPort;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
        // Port 0 lets GreenMail choose a free port, which getSmtp().getPort() reads back when the
        // channel row is updated below.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // The channel logs in to SMTP with this account, so the second test relies on GreenMail
        // refusing any other password for it.
        smtp.setUser("noreply@example.com", "mailer", "Mail@123456");
        // The old port is kept so stop() can restore it; it is null when no row with fid 2 exists.
        channelPort = DB.query(DBRoute.base, "select fsmtpport from t_msg_channel where fid = 2", new Object[0],
            rs -> rs.next() ? rs.getString(1) : null);
        DB.execute(DBRoute.base, "update t_msg_channel set fsmtpport = ? where fid = 2",
            new Object[] {String.valueOf(smtp.getSmtp().getPort())});
    }

    @AfterAll
    static void stop() throws Exception {
        DB.execute(DBRoute.base, "update t_msg_channel set fsmtpport = ? where fid = 2", new Object[] {channelPort});
        smtp.stop();
        server.server.stop();
    }

    /** A user of the demo account with password Old@135790 and e-mail userName@example.com; returns the e-mail. */
    private static String insertUser(long id, String userName) {
        // The id goes into the name and phone, so each test needs its own id: 91101 gives the name
        // T91101 and the phone 13900091101.
        JobsBrowser.insertUser(id, userName, "T" + id, "139000" + id, userName + "@example.com", null, "Old@135790");
        return userName + "@example.com";
    }

    /** The forgotten-password page: the picture code for the e-mail, then the mail with the reset link. */
    private static JSONObject askForMail(JobsBrowser client, String mail) throws Exception {
        // The phone parameter carries the e-mail address here, and the answer's vCode is a token
        // that keys the picture code, not the code itself.
        String token = JSON.parseObject(client.get("auth/resetPassword/getVerifyCode.do?phone=" + mail).body()).getString("vCode");
        String picture = CacheLoginData.getAttribute("resetpwd", mail + token);
        // This call must come before verifyEmail.do, which is sent the same token as its vCode.
        client.get("auth/resetPassword/verifyCode.do?phone=" + mail + "&token=" + token + "&vCode=" + picture);
        return JSON.parseObject(client.get("auth/resetPassword/verifyEmail.do?email=" + mail + "&vCode=" + token).body());
    }

    @Test
    void resetPasswordByMailedLinkThenLogInWithTheNewOne() throws Exception {
        String mail = insertUser(91101, "mailreset");
        JobsBrowser client = server.newBrowser();
        JSONObject sent = askForMail(client, mail);
        assertEquals(true, sent.getBoolean("success"), sent.toJSONString());

        // GreenMail keeps every message it has received, so a count of 1 assumes no other message
        // reached the server before this test.
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals(mail, received[0].getAllRecipients()[0].toString());
        assertEquals("noreply@example.com", ((InternetAddress) received[0].getFrom()[0]).getAddress());
        // The link is read from the first part of the multipart body, and the regex captures the
        // word characters that follow userKey=.
        String text = (String) ((MimeMultipart) received[0].getContent()).getBodyPart(0).getContent();
        Matcher link = Pattern.compile("/login\\.html\\?userKey=(\\w+)").matcher(text);
        assertTrue(link.find(), text);

        // type=email and the mailed userKey select the link path of resetPassword.do for the
        // encrypted new password.
        Map<String, String> form = client.encryptedPassword(null, "New@Mail2468");
        form.put("type", "email");
        form.put("userKey", link.group(1));
        JSONObject reset = JSON.parseObject(client.postForm("auth/resetPassword/resetPassword.do", form).body());
        assertEquals(true, reset.getBoolean("success"), reset.toJSONString());

        // A fresh browser shows that the new password works on its own, without the reset client's
        // cookies.
        JobsBrowser browser = server.newBrowser();
        assertEquals("0", browser.login("mailreset", "New@Mail2468", Map.of()).getString("errorcode"));
        browser.get("auth/logout.do");
        // Posting the same form again must return the expired-link message, so a userKey is spent
        // by its first use.
        JSONObject again = JSON.parseObject(client.postForm("auth/resetPassword/resetPassword.do", form).body());
        assertEquals("链接已过期，请重新获取链接。", again.getString("msg"), "a link resets once");
    }

    @Test
    void channelWithAWrongPasswordSendsNoMail() throws Exception {
        String mail = insertUser(91102, "mailauth");
        // With this password the channel's SMTP login fails, because GreenMail only knows
        // Mail@123456 for this user.
        DB.execute(DBRoute.base, "update t_msg_channel set fpassword = 'Wrong@123456' where fid = 2", new Object[0]);
        try {
            JSONObject sent = askForMail(server.newBrowser(), mail);
            // the server refuses the login (535); its wording is not the one the action words its own message by
            assertEquals(false, sent.getBoolean("success"), sent.toJSONString());
        } finally {
            // The password is restored in finally, so a failed assertion does not leave the
            // channel broken for the other test.
            DB.execute(DBRoute.base, "update t_msg_channel set fpassword = 'Mail@123456' where fid = 2", new Object[0]);
        }
        // Messages from the other test may be present, so only a mail addressed to this user
        // counts as a failure.
        for (MimeMessage message : smtp.getReceivedMessages()) {
            assertTrue(!mail.equals(message.getAllRecipients()[0].toString()));
        }
    }
}
