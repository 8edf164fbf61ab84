/*
 * Mutable result of a third-party app sign-in. A ThirdAppAuthtication plugin fills it, and callers
 * such as WxWorkStrategy reject it unless succeed is true, then map userType and userFlag to a
 * system user lookup.
 */
package kd.bos.login.thirdauth.app;

/**
 * 第三方应用免登结果：成功时 userType + userFlag 指出系统用户，appType、lightAppId、
 * thirdAppTypeID 随会话保存。
 */
public class AppAuthResult {

    /**
     * Starts false, so the result counts as a failure until a plugin marks it succeeded.
     */
    private boolean succeed;

    private String errorMessage;

    private UserType userType;

    /**
     * The lookup value; its meaning follows userType, for example a phone number when userType is
     * MOBILE_PHONE.
     */
    private String userFlag;

    private String appType;

    private String lightAppId;

    private String thirdAppTypeID;

    private boolean web;

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public String getUserFlag() {
        return userFlag;
    }

    public void setUserFlag(String userFlag) {
        this.userFlag = userFlag;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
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

    /**
     * 标记免登是否由网页端（而非移动端应用内）发起。
     */
    public void setWeb(boolean web) {
        this.web = web;
    }
}
