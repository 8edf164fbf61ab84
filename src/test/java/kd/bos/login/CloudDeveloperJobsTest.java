package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionManager;

/**
 * Cloud developer community sign-in (the request filter's handler chain, CloudDeveloperAuthHandler): the community sends
 * the browser back with its code; the module trades it for the developer and opens a session of the data center's
 * common developer user for the IDE. The community is the stand-in served by the same server under /outside.
 */
class CloudDeveloperJobsTest {

    private static JobsBrowser server;
    private static Path shadow;
    private static String clientId;
    private static String filterSetting;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
        Properties config = new Properties();
        try (InputStream in = CloudDeveloperJobsTest.class.getClassLoader().getResourceAsStream("cloud_developer.properties")) {
            config.load(in);
        }
        clientId = config.getProperty("client_id");
        // the config file names port 8080: a copy naming this server goes first on the class path for this run
        config.replaceAll((k, v) -> v.toString().replace("localhost:8080", "127.0.0.1:" + server.port));
        shadow = Paths.get(CloudDeveloperJobsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            .resolve("cloud_developer.properties");
        try (OutputStream out = Files.newOutputStream(shadow)) {
            config.store(out, null);
        }
        // the handler chain runs where the tenant's setting old_login_filter_do is on
        filterSetting = System.setProperty("demo_old_login_filter_do", "true");
    }

    @AfterAll
    static void stop() throws Exception {
        Files.deleteIfExists(shadow);
        if (filterSetting == null) {
            System.clearProperty("demo_old_login_filter_do");
        } else {
            System.setProperty("demo_old_login_filter_do", filterSetting);
        }
        server.server.stop();
    }

    @Test
    void developerBackFromTheCommunityGetsASessionForTheIde() throws Exception {
        String developerCode = "ide" + System.nanoTime();
        String back = server.base + "index.html?developerCode=" + developerCode;
        // the developer signs in at the community and lets the client in: sent back with the code
        JobsBrowser browser = server.newBrowser();
        String withCode = browser.location(browser.get("http://127.0.0.1:" + server.port + "/outside/cloud-developer/oauth2/authorize"
            + "?client_id=" + clientId + "&uid=70001&nickname=dev70001&mobile=13912345678&email=dev70001@example.com&redirect_uri="
            + JobsBrowser.encode(back)));
        String page = browser.get(withCode).body();
        assertTrue(page.contains("Login successful"), page);

        String sessionId = AppCache.get("cloudDeveloper").get(developerCode);
        assertEquals("70001", SessionDAOFactory.getSessionDAO(sessionId).getAttribute("developer_uid"));
        // the common developer user (host data, mobile 17299999999)
        assertEquals("200", SessionDAOFactory.getSessionDAO(sessionId).getAttribute("userId"));
        assertEquals("dev70001", DB.query(DBRoute.base, "select fnickname from t_host_clouddeveloper where fuid = ?",
            new Object[] {70001L}, rs -> rs.next() ? rs.getString(1) : null));

        SessionManager.removeSession(sessionId);

        // a code counts once: the community refuses it the second time
        String refused = server.newBrowser().get(withCode).body();
        assertTrue(refused.contains("HTTP 400"), refused);
    }
}
