// Stand-in for the host platform: the form service (ServiceFactory name "FormService"), forms from the host table t_host_form.
package kd.bos.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FormService {

    /** True if the form admits guests (t_host_form.fguestaccess = '1'); unknown forms do not. */
    public boolean checkGuestAccess(String formId) {
        return DB.query(DBRoute.base, "SELECT fguestaccess FROM t_host_form WHERE fformid = ?", new Object[] {formId},
                rs -> rs.next() && "1".equals(rs.getString(1)));
    }

    /** The app the form belongs to, or null for an unknown form. */
    public String getAppId(String formId) {
        return DB.query(DBRoute.base, "SELECT fappid FROM t_host_form WHERE fformid = ?", new Object[] {formId},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
