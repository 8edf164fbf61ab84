// Stand-in for the host platform: a request for an open-API access token, as the gateway parses it.
package kd.bos.service.authorize.model;

public class AccessTokenRequest {

    private String accountId;
    private String tenantId;
    private Long agentUserId;
    private String lang;
    private String thirdId;
    private String thirdAppNumber;

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public Long getAgentUserId() { return agentUserId; }
    public void setAgentUserId(Long agentUserId) { this.agentUserId = agentUserId; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
    public String getThirdId() { return thirdId; }
    public void setThirdId(String thirdId) { this.thirdId = thirdId; }
    public String getThirdAppNumber() { return thirdAppNumber; }
    public void setThirdAppNumber(String thirdAppNumber) { this.thirdAppNumber = thirdAppNumber; }
}
