/*
 * Holds one binding between a third-party login account and a system user: the third-party company
 * id and user name, the openid or unionid with its encrypted form, and the system user id. It has
 * only plain fields with getters and setters, and nothing is checked.
 */
package kd.bos.login.model;

/**
 * 第三方登陆绑定实体.
 *
 */
public class ThirdAppMapping {

    private String thirdAppCorpId; // 第三方公司id
    private String thirdAppUserName; // 第三方用户名
    private String openId; // 第三方openid/unionid
    private String encryopenId; // 加密的openid/unionid
    /**
     * Boxed Long, so it stays null until it is set.
     */
    private Long userId; // 系统用户id

    public String getThirdAppCorpId() {
        return thirdAppCorpId;
    }

    public void setThirdAppCorpId(String thirdAppCorpId) {
        this.thirdAppCorpId = thirdAppCorpId;
    }

    public String getThirdAppUserName() {
        return thirdAppUserName;
    }

    public void setThirdAppUserName(String thirdAppUserName) {
        this.thirdAppUserName = thirdAppUserName;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getEncryopenId() {
        return encryopenId;
    }

    public void setEncryopenId(String encryopenId) {
        this.encryopenId = encryopenId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

}
