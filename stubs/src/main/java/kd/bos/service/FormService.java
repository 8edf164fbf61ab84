// Stand-in for the host platform: the form service (ServiceFactory name "FormService"), forms from the host table t_host_form,
// attachments of metadata (e.g. login-page templates) from t_host_attachment.
package kd.bos.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    /** The attachments of a metadata object by its primary key, in order: url, name and type of each. */
    public List<Map<String, Object>> getAttachmentUrlsByPkId(String pkId) {
        return DB.query(DBRoute.base, "SELECT furl, fname, ftype FROM t_host_attachment WHERE fpkid = ? ORDER BY fseq",
                new Object[] {pkId}, rs -> {
                    List<Map<String, Object>> attachments = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> attachment = new HashMap<>();
                        attachment.put("url", rs.getString(1));
                        attachment.put("name", rs.getString(2));
                        attachment.put("type", rs.getString(3));
                        attachments.add(attachment);
                    }
                    return attachments;
                });
    }
}
