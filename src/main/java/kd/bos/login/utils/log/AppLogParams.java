/*
 * Carries one app operation log entry from LoginLogUtils.initParams to LoginLogUtils.addAppLog.
 * The account chooses the log database, and client type and address go into their own columns. The
 * operation name, target, channel, admin flag and outcome are formatted into the localized
 * description.
 */
package kd.bos.login.utils.log;

import kd.bos.dc.api.model.Account;

/**
 * 应用操作日志参数（如发送找回密码、登录验证码）
 */
public class AppLogParams {

    /**
     * addAppLog writes nothing while this is null.
     */
    private Account account;
    /** 操作对象：手机号、邮箱或管理员账号 */
    private String user;
    /** 验证码通道：phone / email */
    private String type;
    /**
     * Both client fields are written as empty text when null.
     */
    private String clientIp;
    private String clientType;
    private String opName;
    /**
     * Starts as true, so the description reads as a success unless a caller sets it to false.
     */
    private boolean result = true;
    /**
     * When true, the description adds an admin marker after the target.
     */
    private boolean admin;

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
