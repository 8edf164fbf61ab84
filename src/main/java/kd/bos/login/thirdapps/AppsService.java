package kd.bos.login.thirdapps;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.service.DBUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Third-party (open API) apps registered in a data center (t_bas_open3rdapps) and the users each
 * app may act for (t_bas_open3rdapps_user).
 */
public class AppsService {
    private static Log logger = LogFactory.getLog(AppsService.class);

    private static final String SELECT_APPS =
            "select fid, fnumber, fname, fsyspwd from t_bas_open3rdapps where fenable = ?";
    private static final String COUNT_USER_PERM = "select count(1) from t_bas_open3rdapps a"
            + " inner join t_bas_open3rdapps_user u on u.fappid = a.fid"
            + " where a.fid = ? and a.fenable = ? and u.fuserid = ?";
    private static final String ENABLE = "1";

    private AppsService() {
    }

    /**
     * The enabled apps of the data center.
     */
    public static List<Open3rdapps> getAll3rdApps(Account account) {
        return DBUtils.query(account, DBRoute.basedata, SELECT_APPS, new Object[]{ENABLE}, rs -> {
            List<Open3rdapps> apps = new ArrayList<>();
            while (rs.next()) {
                Open3rdapps app = new Open3rdapps();
                app.setId(rs.getLong("fid"));
                app.setNumber(rs.getString("fnumber"));
                app.setName(rs.getString("fname"));
                app.setSyspwd(rs.getString("fsyspwd"));
                apps.add(app);
            }
            return apps;
        });
    }

    /**
     * True when the app exists, is enabled and the user is one of the users it may act for.
     */
    public static boolean checkUserPermByAppId(Account account, long appId, String userId) {
        if (StringUtils.isBlank(userId) || !StringUtils.isNumeric(userId.trim())) {
            return false;
        }
        Object[] params = {appId, ENABLE, Long.parseLong(userId.trim())};
        Integer count = DBUtils.query(account, DBRoute.basedata, COUNT_USER_PERM, params,
                rs -> rs.next() ? rs.getInt(1) : 0);
        if (count == null || count == 0) {
            logger.info(String.format("user %s has no permission for third app %s", userId, appId));
            return false;
        }
        return true;
    }
}
