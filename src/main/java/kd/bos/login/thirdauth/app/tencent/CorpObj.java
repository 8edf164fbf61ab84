/*
 * A mutable holder that pairs a WeCom corp id with its app secret. Both fields start null and are
 * not validated.
 */
package kd.bos.login.thirdauth.app.tencent;

/**
 * 企业微信的企业 ID 和应用密钥（t_bas_wxqyh 的第一行）。
 */
public class CorpObj {

    private String corpId;

    private String corpSecret;

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getCorpSecret() {
        return corpSecret;
    }

    public void setCorpSecret(String corpSecret) {
        this.corpSecret = corpSecret;
    }
}
