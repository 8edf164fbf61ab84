// Stand-in for the host platform: one open transaction; closing it commits, or rolls back when marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private final Connection conn;
    private boolean rollbackOnly;

    TXHandle(Connection conn) {
        this.conn = conn;
    }

    public Connection getConnection() {
        return conn;
    }

    public void markRollback() {
        rollbackOnly = true;
    }

    @Override
    public void close() {
        TX.end(this);
        try {
            if (rollbackOnly) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, e.getMessage());
        } finally {
            try {
                conn.close();
            } catch (SQLException ignore) {
                // already closed
            }
        }
    }
}
