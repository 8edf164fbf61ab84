/*
 * Holds one tenant's private-cloud scan-login settings as plain string properties, all null until
 * set. The securet spelling is kept in the field and accessor names, so bean-based readers see the
 * property as securet.
 */
package kd.bos.login;

/**
 * 租户的云之家私有云扫码登录配置，取自系统属性 &lt;租户&gt;_mid/_appid/_securet/_XtHost/_WBHost。
 */
public class PrivateCloudModel {

    private String mid;
    private String appId;
    private String securet;
    private String xtHost;
    private String wbHost;

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSecuret() {
        return securet;
    }

    public void setSecuret(String securet) {
        this.securet = securet;
    }

    public String getXtHost() {
        return xtHost;
    }

    public void setXtHost(String xtHost) {
        this.xtHost = xtHost;
    }

    public void setWbHost(String wbHost) {
        this.wbHost = wbHost;
    }
}
