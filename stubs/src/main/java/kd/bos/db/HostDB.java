// Stand-in for the host platform: the embedded H2 database behind every data access of the host stand-ins.
package kd.bos.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.RunScript;

import kd.bos.launcher.HostSettings;

/**
 * One in-memory database per JVM (setting host.db.url), created at first use from the classpath scripts
 * login-schema.sql (the module's tables) and host-data.sql (the host's tables and demo data).
 */
public final class HostDB {

    private static final String[] SCRIPTS = {"login-schema.sql", "host-data.sql"};
    private static volatile boolean ready;

    private HostDB() {
    }

    public static String url() {
        HostSettings.load();
        return System.getProperty("host.db.url", "jdbc:h2:mem:ierp;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE");
    }

    public static String user() {
        return System.getProperty("host.db.user", "sa");
    }

    public static String password() {
        return System.getProperty("host.db.password", "");
    }

    public static Connection getConnection() throws SQLException {
        if (!ready) {
            init();
        }
        return DriverManager.getConnection(url(), user(), password());
    }

    private static synchronized void init() throws SQLException {
        if (ready) {
            return;
        }
        try (Connection conn = DriverManager.getConnection(url(), user(), password())) {
            for (String script : SCRIPTS) {
                try (InputStream in = HostDB.class.getClassLoader().getResourceAsStream(script)) {
                    if (in == null) {
                        continue;
                    }
                    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        RunScript.execute(conn, reader);
                    }
                } catch (java.io.IOException e) {
                    throw new SQLException("cannot read " + script, e);
                }
            }
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE SEQUENCE IF NOT EXISTS t_host_entity_seq START WITH 100000000");
            }
        }
        ready = true;
    }
}
