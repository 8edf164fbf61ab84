/*
 * Holds one failed third-party app login for ThirdAppLogUtils. wrapThirdAppLogInfo fills message,
 * resource id, URL, client address and account from an exception and its request. addLog writes
 * the other fields as columns of one row, using the account to choose the database.
 */
package kd.bos.login.utils.log;

import kd.bos.dc.api.model.Account;

/**
 * 第三方应用（钉钉 2、企业微信 3、飞书 6 ...）登录失败日志
 */
public class ThirdAppLogInfo {

    /**
     * Selects the log database; addLog writes nothing while it is null.
     */
    private Account account;
    /**
     * Stored as a number; wrapThirdAppLogInfo does not set it, so it stays 0 unless a caller does.
     */
    private long thirdType;
    private String corpid;
    private String agentid;
    /**
     * Caller-supplied error code, kept apart from resourceId, which wrapThirdAppLogInfo takes from
     * the exception.
     */
    private String errorcode;
    private String resourceId;
    /**
     * Truncated to 2000 characters when written; url is truncated to 1000.
     */
    private String message;
    private String url;
    private String clientIp;

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public long getThirdType() {
        return thirdType;
    }

    public void setThirdType(long thirdType) {
        this.thirdType = thirdType;
    }

    public String getCorpid() {
        return corpid;
    }

    public void setCorpid(String corpid) {
        this.corpid = corpid;
    }

    public String getAgentid() {
        return agentid;
    }

    public void setAgentid(String agentid) {
        this.agentid = agentid;
    }

    public String getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(String errorcode) {
        this.errorcode = errorcode;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }
}
