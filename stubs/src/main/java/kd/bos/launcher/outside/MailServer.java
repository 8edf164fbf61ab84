// Stand-in for an outside server: the tenant's mail server (SMTP, GreenMail) at the address and login of its mail channel; prints each mail it receives.
package kd.bos.launcher.outside;

import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Started by the launcher's main only (the tests start their own); host data: localhost:2525, mailer / Mail@123456. */
public final class MailServer {

    private MailServer() {
    }

    public static void start() {
        String[] channel = DB.query(DBRoute.base, "select fsmtphost, fsmtpport, fusername, fpassword, ffromaccount from t_msg_channel"
            + " where fnumber = ?", new Object[] {"email"},
            rs -> rs.next() ? new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)} : null);
        GreenMail mail = new GreenMail(new ServerSetup(Integer.parseInt(channel[1]), channel[0], ServerSetup.PROTOCOL_SMTP));
        mail.start();
        mail.setUser(channel[4], channel[2], channel[3]);
        Thread printer = new Thread(() -> {
            for (int seen = 0; mail.waitForIncomingEmail(Long.MAX_VALUE, seen + 1);) {
                MimeMessage[] received = mail.getReceivedMessages();
                for (; seen < received.length; seen++) {
                    print(received[seen]);
                }
            }
        }, "mail-printer");
        printer.setDaemon(true);
        printer.start();
    }

    private static void print(MimeMessage message) {
        try {
            Object content = message.getContent();
            Object text = content instanceof Multipart ? ((Multipart) content).getBodyPart(0).getContent() : content;
            System.out.println("[mail] to " + InternetAddress.toString(message.getAllRecipients()) + ": "
                + message.getSubject() + "\n" + text);
        } catch (Exception e) {
            System.out.println("[mail] unreadable: " + e);
        }
    }
}
