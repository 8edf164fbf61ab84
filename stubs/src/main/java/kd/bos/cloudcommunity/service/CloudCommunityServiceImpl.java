// Stand-in for the host platform: the cloud community service, keeping community developers in table t_host_clouddeveloper.
package kd.bos.cloudcommunity.service;

import java.util.Map;

import kd.bos.cloudcommunity.api.CloudCommunityService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Found through java.util.ServiceLoader (META-INF/services). A developer is kept by uid; a later sign-in updates it. */
public class CloudCommunityServiceImpl implements CloudCommunityService {

    @Override
    public void save(Map<String, Object> user) {
        DB.execute(DBRoute.base, "MERGE INTO t_host_clouddeveloper (fuid, fnickname, fmobile, femail, favatar, fmodifytime)"
            + " KEY (fuid) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", new Object[] {user.get("uid"), user.get("nickname"),
                user.get("mobile"), user.get("email"), user.get("avatar")});
    }
}
