// Stand-in for the host platform: SQL on an account's database (every account's database is the embedded H2 one).
package kd.bos.session.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dc.api.model.Account;

public class DBUtils {

    public static <T> T query(Account account, DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(route, sql, params, handler);
    }

    public static void execute(Account account, DBRoute route, String sql, Object[] params) {
        DB.execute(route, sql, params);
    }
}
