// Stand-in for the host platform: the outcome of open-API authentication (the app, account, acting user or token).
package kd.bos.service.authorize.model;

import java.util.Map;

public class AuthResult {

    private boolean status;
    private String message;
    private String accountId;
    private String thirdAppNumber;
    private String thirdId;
    private Long agentUserId;
    private Map<String, String> userInfo;
    private String accessToken;
    private String authType;
    private String data;

    public static AuthResult fail(String message) {
        AuthResult result = new AuthResult();
        result.message = message;
        return result;
    }

    public boolean isStatus() { return status; }
    public void setStatus(boolean status) { this.status = status; }
    public String getMessage() { return message; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getThirdAppNumber() { return thirdAppNumber; }
    public void setThirdAppNumber(String thirdAppNumber) { this.thirdAppNumber = thirdAppNumber; }
    public String getThirdId() { return thirdId; }
    public void setThirdId(String thirdId) { this.thirdId = thirdId; }
    public Long getAgentUserId() { return agentUserId; }
    public void setAgentUserId(Long agentUserId) { this.agentUserId = agentUserId; }
    public Map<String, String> getUserInfo() { return userInfo; }
    public void setUserInfo(Map<String, String> userInfo) { this.userInfo = userInfo; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getAuthType() { return authType; }
    public void setAuthType(String authType) { this.authType = authType; }
    public String getData() { return data; }
}
