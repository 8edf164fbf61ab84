/*
 * Plain mutable holder; ThirdAppService.getThirdSSOAuthConfig fills every field from the first
 * matching bos_thirdssoconfig row, and each value stays as stored text.
 */
package kd.bos.login.model;

/**
 * 第三方单点登录服务配置（MultiTenantSSOAuth）：服务地址、应用id/密钥、对方数据中心、取用户时使用的账号，userFlag 为用户标识字段（0 用户名、1 手机、2 邮箱、3 工号）。
 */
public class SSOAuthConfig {

    private String url;
    private String appId;
    /**
     * Shared secret of the third-party app, copied unchanged from the appsecret column.
     */
    private String appSecret;
    private String accountId;
    private String thirdUser;
    /**
     * Kept as a string, so callers compare it with "0" to "3" as text rather than as a number.
     */
    private String userFlag;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getThirdUser() {
        return thirdUser;
    }

    public void setThirdUser(String thirdUser) {
        this.thirdUser = thirdUser;
    }

    public String getUserFlag() {
        return userFlag;
    }

    public void setUserFlag(String userFlag) {
        this.userFlag = userFlag;
    }
}
