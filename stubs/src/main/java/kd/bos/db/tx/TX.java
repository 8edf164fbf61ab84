// Stand-in for the host platform: opens database transactions bound to the current thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.HostDB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> stack = ThreadLocal.withInitial(ArrayDeque::new);

    /** A new transaction on its own connection; it ends (commit, or rollback if marked) when the handle is closed. */
    public static TXHandle requiresNew() {
        try {
            Connection conn = HostDB.getConnection();
            conn.setAutoCommit(false);
            TXHandle handle = new TXHandle(conn);
            stack.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, e.getMessage());
        }
    }

    /** The innermost open transaction of this thread, or null. */
    public static TXHandle current() {
        return stack.get().peek();
    }

    static void end(TXHandle handle) {
        stack.get().remove(handle);
    }
}
