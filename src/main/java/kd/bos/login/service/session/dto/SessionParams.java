/*
 * A mutable parameter holder that carries the inputs for creating or fetching a session: language,
 * client IP, user map, client type, app type, timeout, several boolean switches and optional
 * session and cache keys. Callers fill it through setters and pass the one instance along, for
 * example into SessionEvent and to the session services' getSession and createNewSession0. Nothing
 * is validated or copied, so every reference field stays null, timeOut stays 0 and every boolean
 * stays false until a setter is called.
 */
package kd.bos.login.service.session.dto;

import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.login.LoginClientEnum;

public class SessionParams {
    private Lang lang;
    private String IP;
    private Map<String, String> mpUser;
    private LoginClientEnum clientEnum;
    private String appType;
    private int timeOut;
    private boolean copyToClient;
    private boolean needMutilClient;
    private String sessionId;
    private String cacheKey;
    private boolean isNoNeed; // pc工作台免登陆
    /**
     * Explicitly false, which is also the Java default; it is read through both getTemporaryLogin
     * and isTemporaryLogin.
     */
    private boolean temporaryLogin = false;

    /**
     * Returns the same field as isTemporaryLogin; the two getters always agree.
     */
    public boolean getTemporaryLogin() {
        return temporaryLogin;
    }

    public void setTemporaryLogin(boolean temporaryLogin) {
        this.temporaryLogin = temporaryLogin;
    }


    public boolean isTemporaryLogin() {
        return temporaryLogin;
    }

    private String lightAppId;
    private String thirdAppTypeID;

    public String getAppType() {
        return appType;
    }
    public void setAppType(String appType){
        this.appType = appType;
    }

    public boolean isNoNeed() {
        return isNoNeed;
    }

    public void setNoNeed(boolean noNeed) {
        isNoNeed = noNeed;
    }

    /**
     * Returns the key last set, or null if setCacheKey was never called.
     */
    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns 0 when unset. The API session services shown here take their token timeout from the
     * tenant, not from this value.
     */
    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public boolean isCopyToClient() { return copyToClient; }

    public void setCopyToClient(boolean copyToClient) { this.copyToClient = copyToClient; }

    public boolean isNeedMutilClient() {
        return needMutilClient;
    }

    public void setNeedMutilClient(boolean needMutilClient) {
        this.needMutilClient = needMutilClient;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    /**
     * Returns the stored map reference itself, so changes a caller makes to it are seen by every
     * other holder of this instance.
     */
    public Map<String, String> getMpUser() {
        return mpUser;
    }

    public void setMpUser(Map<String, String> mpUser) {
        this.mpUser = mpUser;
    }

    public LoginClientEnum getClientEnum() {
        return clientEnum;
    }

    public void setClientEnum(LoginClientEnum clientEnum) {
        this.clientEnum = clientEnum;
    }

    public String getLightAppId() {
        return lightAppId;
    }

    public void setLightAppId(String lightAppId) {
        this.lightAppId = lightAppId;
    }

    public String getThirdAppTypeID() {
        return thirdAppTypeID;
    }

    public void setThirdAppTypeID(String thirdAppTypeID) {
        this.thirdAppTypeID = thirdAppTypeID;
    }

}
