/*
 * Immutable pair of app key and app secret. The constructor does not check either value, so both
 * may be null.
 */
package kd.bos.login.thirdauth.app.dingding;

/**
 * 钉钉应用的 appkey 和 appsecret（t_bas_dingding 的第一行）。
 */
public class DDAppInfo {

    private final String appkey;

    private final String appsecret;

    public DDAppInfo(String appkey, String appsecret) {
        this.appkey = appkey;
        this.appsecret = appsecret;
    }

    public String getAppkey() {
        return appkey;
    }

    public String getAppsecret() {
        return appsecret;
    }
}
