// Stand-in for the host platform: a signed open-API request (app, account, timestamp, nonce, signed content, signature).
package kd.bos.service.authorize.model;

public class SignInfo {

    private String appId;
    private String accountId;
    private String tenantId;
    private String authType;
    private String dateTime;
    private String content;
    private String signatureNonce;
    private String signature;

    public static SignInfo of(String appId, String accountId, String tenantId) {
        SignInfo info = new SignInfo();
        info.appId = appId;
        info.accountId = accountId;
        info.tenantId = tenantId;
        return info;
    }

    public String getAppId() { return appId; }
    public String getAccountId() { return accountId; }
    public String getTenantId() { return tenantId; }
    public String getAuthType() { return authType; }
    public void setAuthType(String authType) { this.authType = authType; }
    public String getDateTime() { return dateTime; }
    public void setDateTime(String dateTime) { this.dateTime = dateTime; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getSignatureNonce() { return signatureNonce; }
    public void setSignatureNonce(String signatureNonce) { this.signatureNonce = signatureNonce; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
}
