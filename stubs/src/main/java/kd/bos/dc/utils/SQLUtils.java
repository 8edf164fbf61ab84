// Stand-in for the host platform: closes JDBC objects quietly (any of them may be null).
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SQLUtils {

    public static void cleanup(ResultSet rs, PreparedStatement stmt) {
        close(rs);
        close(stmt);
    }

    public static void cleanup(PreparedStatement stmt, Connection conn) {
        close(stmt);
        close(conn);
    }

    public static void cleanup(ResultSet rs, PreparedStatement stmt, Connection conn) {
        close(rs);
        close(stmt);
        close(conn);
    }

    private static void close(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignore) {
                // nothing left to do
            }
        }
    }
}
