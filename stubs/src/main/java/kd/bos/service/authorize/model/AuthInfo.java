// Stand-in for the host platform: what an open-API request presents for authentication.
package kd.bos.service.authorize.model;

/** authType: "2" digest (signInfo), "3" JWT (jwtInfo), "4" basic (signCode). */
public class AuthInfo<T> {

    private String authType;
    private String signCode;
    private String accountId;
    private String url;
    private String user;
    private String userType;
    private String language;
    private String sense;
    private String thirdAppNumber;
    private boolean commonAuth;
    private SignInfo signInfo;
    private JwtInfo<T> jwtInfo;

    public static AuthInfo of(String authType, String signCode, String accountId) {
        AuthInfo info = new AuthInfo();
        info.authType = authType;
        info.signCode = signCode;
        info.accountId = accountId;
        return info;
    }

    public String getAuthType() { return authType; }
    public void setAuthType(String authType) { this.authType = authType; }
    public String getSignCode() { return signCode; }
    public String getAccountId() { return accountId; }
    public void setUrl(String url) { this.url = url; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public void setUserType(String userType) { this.userType = userType; }
    public void setLanguage(String language) { this.language = language; }
    public void setSense(String sense) { this.sense = sense; }
    public String getThirdAppNumber() { return thirdAppNumber; }
    public void setThirdAppNumber(String thirdAppNumber) { this.thirdAppNumber = thirdAppNumber; }
    public void setCommonAuth(boolean commonAuth) { this.commonAuth = commonAuth; }
    public SignInfo getSignInfo() { return signInfo; }
    public void setSignInfo(SignInfo signInfo) { this.signInfo = signInfo; }
    public JwtInfo<T> getJwtInfo() { return jwtInfo; }
    public void setJwtInfo(JwtInfo<T> jwtInfo) { this.jwtInfo = jwtInfo; }
}
