package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.fppt.jedismock.RedisServer;

import kd.bos.encrypt.Encrypters;
import kd.bos.launcher.Installer;
import kd.bos.login.mc.service.MCService;
import kd.bos.login.utils.MCUtils;
import kd.bos.login.utils.ZKUtils;

/**
 * The management console: its back-office login and its setup service, as the console's pages call them; its
 * first-install wizard and the installer's step on this machine's MariaDB (user cosmic, set up by .ci/run).
 */
class McJobsTest {

    /**
     * The MariaDB account on this machine: the wizard and installer tests build their databases
     * with it, and the wizard stores it as the console's database user.
     */
    private static final String DB_USER = "cosmic";
    private static final String DB_PASSWORD = "Cosmic@123456";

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
        // The ordinary login form with the extra field systemType=mc.
        return browser.login(user, password, Map.of("systemType", "mc"));
    }

    @Test
    void consoleLogin() throws Exception {
        JobsBrowser browser = server.newBrowser();
        JSONObject ok = mcLogin(browser, "mcadmin", "Mc@123456");
        assertEquals("0", ok.getString("errorcode"), ok.toJSONString());
        // The console's login leads to its main console page, and its user is 9001.
        assertTrue(ok.getString("RedirectURL").contains("mc_main_console"), ok.toJSONString());
        String page = browser.get("reports/today").body();
        assertTrue(page.contains("Signed in as MC Admin (9001)"), page);
        browser.get("auth/logout.do");

        // A wrong password sent through a fresh caller reports the tries left (次重试机会).
        JSONObject wrong = mcLogin(server.newCaller(), "mcadmin", "Wrong@0000");
        assertTrue(wrong.getString("description").contains("次重试机会"), wrong.toJSONString());

        // without a session the console's pages lead to its login page, which signs in as the console (systemType mc)
        String loginPage = browser.location(browser.get("reports/today"));
        // The redirect is absolute, under server.base, and goes to the console's own login page
        // rather than login.html.
        assertTrue(loginPage.startsWith(server.base + "login-mc.html?redirect="), loginPage);
        assertTrue(browser.get(loginPage).body().contains("systemType = \"mc\""));
    }

    private static JSONObject setting(String query) throws Exception {
        // Sends the step in the query and no tenantCode header, unlike wizard.
        return JSON.parseObject(server.newCaller().get("auth/mcServer/dbSetting.do?" + query).body());
    }

    @Test
    void consoleSetupNeedsTheDatabasePassword() throws Exception {
        // a console set up before: the config center holds its tenant data (system database instance)
        ZKUtils.setZkData(MCService.getZKUrl(), MCService.getZKCommonPropPath("mc.tenant.demo.data"),
            MCUtils.getTenantData("mysql", 2, "localhost", 3306, "root", Encrypters.encode("Db@123456"), "mc"));

        // Before doAuth, the saved database settings are withheld with a 400.
        assertEquals("400", setting("type=doDatabase").getString("errorcode"));
        // The password travels Base64-encoded; a wrong one reports how many tries remain (仍可尝试4次).
        JSONObject wrong = setting("type=doAuth&dbpassword=" + Base64.getEncoder().encodeToString("guess".getBytes()));
        assertTrue(wrong.getString("description").contains("仍可尝试4次"), wrong.toJSONString());
        JSONObject auth = setting("type=doAuth&dbpassword=" + Base64.getEncoder().encodeToString("Db@123456".getBytes()));
        // The password encoded into the tenant data above authorises with errorcode 100.
        assertEquals("100", auth.getString("errorcode"), auth.toJSONString());

        // data is a JSON string inside the reply and is parsed again; it gives the host saved
        // above but no password.
        JSONObject db = JSON.parseObject(setting("type=doDatabase").getString("data"));
        assertEquals("localhost", db.getString("dbhost"), db.toJSONString());
        assertNull(db.get("dbpassword"));

        // doNext with conf=doUrl stores the service URL; doConfirm then lists it among the
        // gathered values.
        assertEquals("100", setting("type=doNext&conf=doUrl&mcserviceurl=http://localhost:8080").getString("errorcode"));
        JSONObject confirm = JSON.parseObject(setting("type=doConfirm").getString("data"));
        assertEquals("http://localhost:8080", confirm.getString("mcserviceurl"), confirm.toJSONString());

        // a user the database server does not know: the setup stops at the connection
        JSONObject test = setting("type=doTestDatabase&dbtype=1&dbhost=127.0.0.1&dbport=3306&dbinstance=mc&dbuser=nobody&dbpassword="
            + b64("Db@123456"));
        // The reply is the connection-failure message (数据库连接失败), so setup stops there.
        assertEquals("数据库连接失败，请检查配置参数！", test.getString("description"), test.toJSONString());
    }

    private static String b64(String text) {
        // Base64 first, then URL-encoded, since Base64's '+', '/' and '=' would change meaning in
        // a query string.
        return JobsBrowser.encode(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The wizard's call of a console not set up yet: tenant newmc has no data in the config center at first. */
    private static JSONObject wizard(String query) throws Exception {
        // tenantCode newmc goes as a header, so these calls act on a tenant that starts with no
        // console data.
        return JSON.parseObject(server.newCaller().get("auth/mcServer/dbSetting.do?" + query, "tenantCode", "newmc").body());
    }

    private static Connection mariaDb(String database) throws Exception {
        // With an empty database name the connection has no default schema; it is used for
        // statements that drop or create whole databases.
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + database, DB_USER, DB_PASSWORD);
    }

    /** The rows of a query as first column -> second column. */
    private static Map<String, String> rows(Connection conn, String sql) throws Exception {
        // A repeated first column keeps the value of its last row, so callers that care about the
        // row count compare whole maps.
        Map<String, String> rows = new HashMap<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                rows.put(rs.getString(1), rs.getString(2));
            }
        }
        return rows;
    }

    @Test
    void firstInstallCreatesTheConsoleDatabaseAndSavesItsSettings() throws Exception {
        // mc_wizard is dropped first, so on every run the wizard meets an instance that does not
        // exist.
        try (Connection conn = mariaDb(""); Statement st = conn.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS mc_wizard");
        }
        // Before setup, the auth step is skipped: the reply says MC is not initialised and needs
        // no authentication.
        assertEquals("未初始化MC，无需认证", wizard("type=doAuth&dbpassword=" + b64("any")).getString("data"));
        // The wizard proposes a service URL; sending it back unchanged saves it, and the table
        // checks below expect exactly this value.
        String url = JSON.parseObject(wizard("type=doUrl").getString("data")).getString("mcserviceurl");
        assertEquals("100", wizard("type=doNext&conf=doUrl&mcserviceurl=" + JobsBrowser.encode(url)).getString("errorcode"));

        String database = "dbtype=1&dbhost=127.0.0.1&dbport=3306&dbinstance=mc_wizard&dbuser=" + DB_USER + "&dbpassword=" + b64(DB_PASSWORD);
        JSONObject test = wizard("type=doTestDatabase&" + database);
        // The connection works but the instance is missing: the reply says setup will create it.
        assertEquals("指定实例不存在，初始化操作将执行建库！", test.getString("description"), test.toJSONString());
        assertEquals("100", wizard("type=doNext&conf=doDatabase&" + database).getString("errorcode"));

        assertEquals("100", wizard("type=doMq").getString("errorcode"));
        assertEquals("100", wizard("type=doNext&conf=doMq&mqtype=kafka&mqhost=127.0.0.1&mqport=9092").getString("errorcode"));
        // the Redis server named must answer
        int closed;
        // Binds a free port and closes it at once, so nothing listens there when the wizard tries
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        JSONObject noRedis = wizard("type=doNext&conf=doRedis&redismodel=standalone&redisurl=127.0.0.1:" + closed);
        // The wizard connects to the named Redis before saving: the refused URL yields a
        // description starting with checkRedis#.
        assertTrue(noRedis.getString("description").startsWith("checkRedis#"), noRedis.toJSONString());
        // An in-process Redis mock answers for the rest of the wizard; the finally block stops it.
        RedisServer redis = RedisServer.newRedisServer().start();
        try {
            assertEquals("100", wizard("type=doRedis").getString("errorcode"));
            String redisUrl = "127.0.0.1:" + redis.getBindPort();
            assertEquals("100", wizard("type=doNext&conf=doRedis&redismodel=standalone&redisurl=" + redisUrl).getString("errorcode"));
            assertEquals("100", wizard("type=doEs").getString("errorcode"));
            // The search password goes through b64, like the database one.
            assertEquals("100", wizard("type=doNext&conf=doEs&esurl=http://127.0.0.1:9200&esusername=elastic&espassword=" + b64("Es@123456")).getString("errorcode"));

            // doConfirm shows what the steps gathered, including the mock's port in redisurl,
            // before doSetting applies it.
            JSONObject confirm = JSON.parseObject(wizard("type=doConfirm").getString("data"));
            assertEquals("mc_wizard", confirm.getString("dbinstance"), confirm.toJSONString());
            assertEquals(redisUrl, confirm.getString("redisurl"));
            JSONObject done = wizard("type=doSetting");
            // doSetting creates mc_wizard and writes the settings into it; the queries below read
            // them back.
            assertEquals("100", done.getString("errorcode"), done.toJSONString());

            // the database and its tables, with the settings
            try (Connection conn = mariaDb("mc_wizard")) {
                // Setting keys sit in t_mc_selfconf_l, joined by fid to their values in
                // t_mc_selfconf.
                Map<String, String> self = rows(conn, "select l.fkey, s.fvalue from t_mc_selfconf_l l join t_mc_selfconf s on s.fid = l.fid");
                assertEquals(url, self.get("mcserviceurl"), self.toString());
                assertEquals(redisUrl, self.get("redisurl"));
                assertEquals("mc_wizard", self.get("dbname"));
                // The whole map is compared, so there must be exactly one connection row.
                assertEquals(Map.of("127.0.0.1", "mc_wizard"), rows(conn, "select fip, finstancename from t_mc_dbconnection"));
                assertEquals(url, rows(conn, "select fnumber, fvalue from t_mc_commonconf").get("mc.server.url"));
            }
            // the config center now holds the console's database: the wizard asks for its password and reads it back
            assertEquals("400", wizard("type=doDatabase").getString("errorcode"));
            // After doAuth with the database password, the saved instance and user come back, as
            // for a console set up before.
            assertEquals("认证成功", wizard("type=doAuth&dbpassword=" + b64(DB_PASSWORD)).getString("data"));
            JSONObject saved = JSON.parseObject(wizard("type=doDatabase").getString("data"));
            assertEquals("mc_wizard", saved.getString("dbinstance"), saved.toJSONString());
            assertEquals(DB_USER, saved.getString("dbuser"));
        } finally {
            // Runs even when an assertion fails, so the mock does not outlive the test.
            redis.stop();
        }
    }

    @Test
    void installerStepWritesTheConsoleSettingsToItsDatabase() throws Exception {
        // the platform's installer has created database cosmic from the console's script
        try (Connection conn = mariaDb(""); Statement st = conn.createStatement()) {
            // cosmic is recreated empty on every run before the console's script fills it.
            st.execute("DROP DATABASE IF EXISTS cosmic");
            st.execute("CREATE DATABASE cosmic");
        }
        // The install directory is the parent of the working directory; tools/mysql and
        // db/mc/mc.sql are taken from it.
        Path install = Path.of("").toAbsolutePath().getParent();
        // The mysql client sources mc.sql into cosmic; stderr is merged into stdout, and that
        // output becomes the failure message.
        Process mysql = new ProcessBuilder(install.resolve("tools/mysql").toString(), "-h127.0.0.1", "-u" + DB_USER,
            "-p" + DB_PASSWORD, "cosmic", "-e", "source " + install.resolve("db/mc/mc.sql")).redirectErrorStream(true).start();
        assertEquals(0, mysql.waitFor(), new String(mysql.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        // its step ends the JVM: a process of its own
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Installer.class.getName()).redirectErrorStream(true);
        // The installer gets its ports only through its environment; MC_PORT comes back in the
        // service URL checked below.
        builder.environment().put("DB_PORT", "3306");
        builder.environment().put("MC_PORT", "8080");
        Process installer = builder.start();
        // All output is read to the end before waitFor, so the child cannot stall on a full pipe;
        // the text becomes the failure message.
        String log = new String(installer.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, installer.waitFor(), log);

        try (Connection conn = mariaDb("cosmic")) {
            assertEquals(Map.of("127.0.0.1", DB_USER), rows(conn, "select fip, fusername from t_mc_dbconnection"));
            Map<String, String> self = rows(conn, "select l.fkey, s.fvalue from t_mc_selfconf_l l join t_mc_selfconf s on s.fid = l.fid");
            assertEquals("cosmic", self.get("dbname"), self.toString());
            assertEquals("http://127.0.0.1:8080", self.get("mcserviceurl"));
            // After the step, the commonconf row with this id holds localhost:2181/ierp.
            assertEquals("localhost:2181/ierp", rows(conn, "select fid, fvalue from t_mc_commonconf").get("625985344449282082"));
        }
    }
}
