// Stand-in for the host platform: runs SQL through JDBC on the embedded H2 database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Statements join the thread's open transaction (TX.requiresNew) if there is one.
 */
public class DB {

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /**
     * The route only labels the error message here and every route runs on the one embedded
     * database, whereas the platform's DB sends the statement to the database that the route
     * names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        TXHandle tx = TX.current();
        try {
            Connection conn = tx != null ? tx.getConnection() : HostDB.getConnection();
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                bind(stmt, params);
                try (ResultSet rs = stmt.executeQuery()) {
                    return handler.handle(rs);
                }
            } finally {
                if (tx == null) {
                    conn.close();
                }
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection, route + ": " + e.getMessage());
        }
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        TXHandle tx = TX.current();
        try {
            Connection conn = tx != null ? tx.getConnection() : HostDB.getConnection();
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                bind(stmt, params);
                return stmt.executeUpdate();
            } finally {
                if (tx == null) {
                    conn.close();
                }
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection, route + ": " + e.getMessage());
        }
    }

    private static void bind(PreparedStatement stmt, Object[] params) throws java.sql.SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
        }
    }
}
