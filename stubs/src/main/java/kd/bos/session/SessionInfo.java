// Stand-in for the host platform: the values a new session is created with, kept as the session's attributes.
package kd.bos.session;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each setter fills the attribute of the same name ("userId", "tenantId", ...); exceptions: setAccCompany fills
 * "accCompanyId", setAppType fills "apptype". toMap gives the attributes that are set.
 */
public class SessionInfo {

    private final Map<String, String> attrs = new LinkedHashMap<>();

    public Map<String, String> toMap() {
        return new LinkedHashMap<>(attrs);
    }

    private void set(String key, String value) {
        if (value == null) {
            attrs.remove(key);
        } else {
            attrs.put(key, value);
        }
    }

    public String getTenantId() { return attrs.get("tenantId"); }
    public String getAccountId() { return attrs.get("accountId"); }
    public String getUserId() { return attrs.get("userId"); }
    public String getUserOpenId() { return attrs.get("userOpenId"); }
    public String getOrgId() { return attrs.get("orgId"); }
    public String getClient() { return attrs.get("client"); }
    public String getLanguage() { return attrs.get("language"); }
    public String getLoginIP() { return attrs.get("loginIP"); }
    public String getSandboxId() { return attrs.get("sandboxId"); }
    public String getKdCsrfToken() { return attrs.get("kdCsrfToken"); }
    public String getYzjAppId() { return attrs.get("yzjAppId"); }
    public String getYzjAppTicket() { return attrs.get("yzjAppTicket"); }

    public void setTenantId(String v) { set("tenantId", v); }
    public void setAccountId(String v) { set("accountId", v); }
    public void setUserId(String v) { set("userId", v); }
    public void setUserName(String v) { set("userName", v); }
    public void setUserOpenId(String v) { set("userOpenId", v); }
    public void setUserType(String v) { set("userType", v); }
    public void setUid(String v) { set("uid", v); }
    public void setOrgId(String v) { set("orgId", v); }
    public void setLoginOrg(String v) { set("loginOrg", v); }
    public void setClient(String v) { set("client", v); }
    public void setLanguage(String v) { set("language", v); }
    public void setLoginIP(String v) { set("loginIP", v); }
    public void setLoginTime(String v) { set("loginTime", v); }
    public void setSandboxId(String v) { set("sandboxId", v); }
    public void setKdCsrfToken(String v) { set("kdCsrfToken", v); }
    public void setYzjAppId(String v) { set("yzjAppId", v); }
    public void setYzjAppTicket(String v) { set("yzjAppTicket", v); }
    public void setAccCompany(String v) { set("accCompanyId", v); }
    public void setApi3rdAppId(String v) { set("api3rdAppId", v); }
    public void setApi3rdAppNum(String v) { set("api3rdAppNum", v); }
    public void setAppType(String v) { set("apptype", v); }
    public void setAuthType(String v) { set("authType", v); }
    public void setBizPartnerId(String v) { set("bizPartnerId", v); }
    public void setGloableSessionId(String v) { set("gloableSessionId", v); }
    public void setLightAppId(String v) { set("lightAppId", v); }
    public void setOperationType(String v) { set("operationType", v); }
    public void setSessionType(String v) { set("sessionType", v); }
    public void setSsoPramas(String v) { set("ssoPramas", v); }
    public void setThirdAppTypeID(String v) { set("thirdAppTypeID", v); }
}
