/*
 * Mutable bean carrying the values a page needs for a third-party JS-SDK configuration call; every
 * field is null until set.
 */
package kd.bos.login.model;

/**
 * 第三方应用（钉钉/飞书/企业微信/天空）JS-SDK 的签名结果；configType 为 "config" 或 "agentConfig"。
 */
public class AuthSignatureResult {

    private String agentId;
    private String appId;
    private String eid;
    private String signature;
    private String nonce;
    /**
     * Boxed Long, so an unset timestamp is null rather than 0.
     */
    private Long timestamp;
    /**
     * Meant to hold one of the two strings named in the class comment; nothing in this class
     * checks that.
     */
    private String configType;

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }
}
