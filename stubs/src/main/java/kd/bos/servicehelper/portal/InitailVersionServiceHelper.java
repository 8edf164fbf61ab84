// Stand-in for the host platform: which product version the current data center was first set up with.
package kd.bos.servicehelper.portal;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class InitailVersionServiceHelper {

    /** True if the current data center (t_host_account.finitversion) started at this version or a later one. */
    public static boolean isInitailVersion(int version) {
        RequestContext rc = RequestContext.get();
        if (rc == null || rc.getAccountId() == null) {
            return false;
        }
        Integer initVersion = DB.query(DBRoute.base, "SELECT finitversion FROM t_host_account WHERE fid = ?",
                new Object[] {rc.getAccountId()}, rs -> rs.next() ? rs.getInt(1) : null);
        return initVersion != null && initVersion >= version;
    }
}
