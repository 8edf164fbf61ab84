package kd.bos.login.yunzhijia;

/**
 * The Yunzhijia user a ticket stands for: enterprise id (eid) and the user's openid in it.
 */
public class YunzhijiaAppContext {

    private String eid;
    private String openid;

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }
}
