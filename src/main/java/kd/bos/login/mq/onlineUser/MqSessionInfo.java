/*
 * Serializable bean that carries a user session's attributes: user identity, login details, client
 * and app identifiers, tokens, and time values. Every field has a plain getter and setter with no
 * validation, defaulting or copying, so any value, including null, is stored and returned as
 * given. toString prints all fields in declaration order.
 */
package kd.bos.login.mq.onlineUser;

import java.io.Serializable;
import java.util.Date;

/**
 * Every field type here (String, Date, Long) is itself serializable, so all fields take part in
 * the serialized form.
 */
public class MqSessionInfo implements Serializable {

    private String language;
    /**
     * The Date fields hold the caller's object by reference; the setter stores it and the getter
     * hands back the same instance.
     */
    private Date   createTime;
    private Date   modifyTime;
    private String modifierId;
    private String userid;
    private String username;
    // 用户openId
    private String userOpenid;

    private String userType;

    private String orgId;
    /**
     * Unlike the other Date fields, loginTime is printed by toString inside single quotes.
     */
    private Date loginTime;

    private String yzjAppId;
    // 用户登录ip
    private String loginIp;
    private String yzjAppTicket;

    private String loginOrg;
    private String client;
    private String accCompanyId;

    private String kdcsrfToken;
    private String api3rdAppId;
    private String api3rdAppNum;

    private String bizPartnerId;

    /**
     * Like createTime and modifyTime, expiredTime is printed by toString without quotes.
     */
    private Date expiredTime;


    private String sessionId;

    /**
     * Kept as a boxed Long rather than a Date, so it can be null and toString prints it as a bare
     * number.
     */
    private Long datetime;

    /**
     * Returns the stored value as is, which is null until setLanguage is called.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * No defensive copy is made, so mutating the returned Date also changes this bean's
     * createTime.
     */
    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Stores the given reference; later changes to that Date through the caller's variable show up
     * here too.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserOpenid() {
        return userOpenid;
    }

    public void setUserOpenid(String userOpenid) {
        this.userOpenid = userOpenid;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public String getYzjAppId() {
        return yzjAppId;
    }

    public void setYzjAppId(String yzjAppId) {
        this.yzjAppId = yzjAppId;
    }

    public String getLoginIp() {
        return loginIp;
    }

    public void setLoginIp(String loginIp) {
        this.loginIp = loginIp;
    }

    public String getYzjAppTicket() {
        return yzjAppTicket;
    }

    public void setYzjAppTicket(String yzjAppTicket) {
        this.yzjAppTicket = yzjAppTicket;
    }

    public String getLoginOrg() {
        return loginOrg;
    }

    public void setLoginOrg(String loginOrg) {
        this.loginOrg = loginOrg;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getAccCompanyId() {
        return accCompanyId;
    }

    public void setAccCompanyId(String accCompanyId) {
        this.accCompanyId = accCompanyId;
    }

    public String getKdcsrfToken() {
        return kdcsrfToken;
    }

    public void setKdcsrfToken(String kdcsrfToken) {
        this.kdcsrfToken = kdcsrfToken;
    }

    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public void setApi3rdAppId(String api3rdAppId) {
        this.api3rdAppId = api3rdAppId;
    }

    public String getApi3rdAppNum() {
        return api3rdAppNum;
    }

    public void setApi3rdAppNum(String api3rdAppNum) {
        this.api3rdAppNum = api3rdAppNum;
    }

    public String getBizPartnerId() {
        return bizPartnerId;
    }

    public void setBizPartnerId(String bizPartnerId) {
        this.bizPartnerId = bizPartnerId;
    }

    /**
     * Returns the same Date instance held in the field, or null when none was set.
     */
    public Date getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Date expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns a Long that may be null; unboxing it into a long while unset throws
     * NullPointerException.
     */
    public Long getDatetime() {
        return datetime;
    }

    /**
     * Accepts null, which clears the value.
     */
    public void setDatetime(Long datetime) {
        this.datetime = datetime;
    }

    @Override
	public String toString() {
		// String values are wrapped in single quotes and Date and Long values are not, except
		// loginTime. A null String prints as 'null', so an unset userid appears as userid='null'.
		return "MqSessionInfo{" + "language='" + language + '\'' + ", createTime=" + createTime + ", modifyTime="
				+ modifyTime + ", modifierId='" + modifierId + '\'' + ", userid='" + userid + '\'' + ", username='"
				+ username + '\'' + ", userOpenid='" + userOpenid + '\'' + ", userType='" + userType + '\''
				+ ", orgId='" + orgId + '\'' + ", loginTime='" + loginTime + '\'' + ", yzjAppId='" + yzjAppId + '\''
				+ ", loginIp='" + loginIp + '\'' + ", yzjAppTicket='" + yzjAppTicket + '\'' + ", loginOrg='" + loginOrg
				+ '\'' + ", client='" + client + '\'' + ", accCompanyId='" + accCompanyId + '\'' + ", kdcsrfToken='"
				+ kdcsrfToken + '\'' + ", api3rdAppId='" + api3rdAppId + '\'' + ", api3rdAppNum='" + api3rdAppNum
				+ '\'' + ", bizPartnerId='" + bizPartnerId + '\'' + ", expiredTime=" + expiredTime + ", sessionId='"
				+ sessionId + '\'' + ", datetime=" + datetime + '}';
	}
}
