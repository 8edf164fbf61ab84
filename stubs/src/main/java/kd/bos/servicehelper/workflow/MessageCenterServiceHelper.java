// Stand-in for the host platform: message templates of the message center, from the host table t_host_msgtemplate.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;

public class MessageCenterServiceHelper {

    /** The template texts (JSON) for a message type, channel, scene and entity in the current language. */
    public static List<String> getMessageTemplateByFilters(String msgType, String channel, String scene,
            String entity) {
        return DB.query(DBRoute.base, "SELECT fcontent FROM t_host_msgtemplate WHERE fmsgtype = ? AND fchannel = ?"
                + " AND fscene = ? AND fentity = ? AND flang = ? ORDER BY fid",
                new Object[] {msgType, channel, scene, entity, Lang.get().name()}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                });
    }
}
