// Stand-in for the host platform: the business partners a user works for, from the host table t_host_bizpartneruser.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UserServiceHelper {

    public static List<Long> getBizPartnerByUserId(long userId) {
        return DB.query(DBRoute.base, "SELECT fbizpartnerid FROM t_host_bizpartneruser WHERE fuserid = ?"
                + " ORDER BY fseq, fbizpartnerid", new Object[] {userId}, rs -> {
                    List<Long> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getLong(1));
                    }
                    return list;
                });
    }
}
