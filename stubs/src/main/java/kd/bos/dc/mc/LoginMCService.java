// Stand-in for the host platform: the management center's login settings, from the host table t_host_ltpaparam.
package kd.bos.dc.mc;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.LptaParameter;

public class LoginMCService {

    public static LoginMCService create() {
        return new LoginMCService();
    }

    /** The LTPA settings of the data center, or null if it has none. */
    public LptaParameter getLptaParameter(Account account) {
        return DB.query(DBRoute.base,
                "SELECT fsecret, fexpiration, fislmbcsencode FROM t_host_ltpaparam WHERE faccountid = ?",
                new Object[] {account.getAccountId()},
                rs -> rs.next() ? new LptaParameter(rs.getString(1), rs.getString(2), rs.getString(3)) : null);
    }
}
