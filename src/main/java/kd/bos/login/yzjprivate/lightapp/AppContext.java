package kd.bos.login.yzjprivate.lightapp;

import kd.bos.login.yunzhijia.YunzhijiaAppContext;

/**
 * Private-cloud ticket context: besides eid and openid, the user's mobile (or the column the
 * caller asked for) and organisation id.
 */
public class AppContext extends YunzhijiaAppContext {

    private String mobile;
    private String orgId;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
