/*
 * Mutable holder passed to ThirdAppService.getAuthSignatureList, which reads entryRole to choose
 * the signing strategy and then hands the whole object to that strategy.
 */
package kd.bos.login.model;

/**
 * 第三方应用（企业微信/飞书/天空/钉钉）生成签名所需的信息：入口角色、ERP 角色、轻应用id、企业id、agentId、密钥、当前页面地址和模式。
 */
public class ThirdAuthApp {

    /**
     * Read as a string code: getAuthSignatureList matches it against "0", "3" and "6", and an
     * unset value falls to the empty-list branch.
     */
    private String entryRole;
    private String erpRole;
    private String lightAppId;
    private String corpId;
    private String agentId;
    private String secret;
    /**
     * Set by the caller; nothing in this class derives or checks it.
     */
    private String accessUrl;
    private String mode;

    public String getEntryRole() {
        return entryRole;
    }

    public void setEntryRole(String entryRole) {
        this.entryRole = entryRole;
    }

    public String getErpRole() {
        return erpRole;
    }

    public void setErpRole(String erpRole) {
        this.erpRole = erpRole;
    }

    public String getLightAppId() {
        return lightAppId;
    }

    public void setLightAppId(String lightAppId) {
        this.lightAppId = lightAppId;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getAccessUrl() {
        return accessUrl;
    }

    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
