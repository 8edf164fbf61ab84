// Stand-in for the host platform: the caller address to check against a third-party app's IP whitelist.
package kd.bos.service.authorize.model;

public class ApiIpInfo {

    private String thirdAppNumber;
    private String ip;
    private String accountId;

    public String getThirdAppNumber() { return thirdAppNumber; }
    public void setThirdAppNumber(String thirdAppNumber) { this.thirdAppNumber = thirdAppNumber; }
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
}
