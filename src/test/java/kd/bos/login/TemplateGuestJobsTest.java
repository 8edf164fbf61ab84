package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The files of a custom login-page template (/kdctlres/...), and guests on forms that do or do not admit them. */
class TemplateGuestJobsTest {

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
    void signedInUserGetsFilesOfTheTemplatePackage(@TempDir Path unzip) throws Exception {
        JobsBrowser.insertUser(93001, "tpluser", "Template User", "13900093001", "tpl@example.com", null, "Tpl@135790");
        DB.execute(DBRoute.base, "update t_host_attachment set furl = ? where fpkid = '1001'",
            new Object[] {"http://127.0.0.1:" + server.port + "/fileserver/demo-login-template.zip"});
        String root = System.setProperty("download.plugin_temp.unzip_path", unzip.toString());
        try {
            JobsBrowser browser = server.newBrowser();
            assertEquals("0", browser.login("tpluser", "Tpl@135790", Map.of()).getString("errorcode"));
            assertTrue(browser.get("kdctlres/demo_login/login.js").body().startsWith("// Demo login-page template: script"));
            assertTrue(browser.get("kdctlres/demo_login/login.css").body().startsWith("/* Demo login-page template: stylesheet */"));
            assertTrue(browser.get("kdctlres/no_template/login.js").body().contains("访问的URL不正确"));
        } finally {
            if (root == null) {
                System.clearProperty("download.plugin_temp.unzip_path");
            } else {
                System.setProperty("download.plugin_temp.unzip_path", root);
            }
        }
    }

    @Test
    void guestSeesOnlyTheFormThatAdmitsGuests() throws Exception {
        assertTrue(server.newBrowser().get("form.html?userId=Guest&formId=demo_guest_form").body().contains("Signed in as Guest (-1)"));
        JobsBrowser guest = server.newBrowser();
        String location = guest.location(guest.get("form.html?userId=Guest&formId=demo_member_form"));
        assertTrue(location.contains("/ierp/login.html?redirect="), location);
    }
}
