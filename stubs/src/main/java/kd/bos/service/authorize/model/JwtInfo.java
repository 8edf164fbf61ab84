// Stand-in for the host platform: a JWT to issue (data = claims about the user) or to check (jwt).
package kd.bos.service.authorize.model;

public class JwtInfo<T> {

    private String accountId;
    private String tenantId;
    private String authType;
    private String thirdAppNumber;
    private String jwt;
    private T data;

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAuthType() { return authType; }
    public void setAuthType(String authType) { this.authType = authType; }
    public String getThirdAppNumber() { return thirdAppNumber; }
    public void setThirdAppNumber(String thirdAppNumber) { this.thirdAppNumber = thirdAppNumber; }
    public String getJwt() { return jwt; }
    public void setJwt(String jwt) { this.jwt = jwt; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; }
}
