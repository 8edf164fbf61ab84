/*
 * Holds an email channel configuration as a mutable bean. Only notEmpty is set by the constructor,
 * and every other field stays null or false until its setter runs. new MsgChannel(false) stands
 * for no stored configuration, so getNotEmpty should be checked before the SMTP fields are read.
 */
package kd.bos.login.actions.dto;

/**
 * 邮件（SMTP）发送通道配置，取自 msg_channel 中 category=email 的记录。
 * notEmpty 表示已从数据库读到配置。
 */
public class MsgChannel {

    private boolean notEmpty;
    private String smtpHost;
    /**
     * Held as a string, not an int; this class checks no range or format.
     */
    private String smtpPort;
    private String username;
    /**
     * Stored and returned exactly as given; this class applies no encoding to it.
     */
    private String password;
    private String fromAccount;
    private String fromUsername;
    private String domain;
    private String config;
    /**
     * False unless the setter is called.
     */
    private boolean auth;

    public MsgChannel(boolean notEmpty) {
        this.notEmpty = notEmpty;
    }

    /**
     * Named getNotEmpty rather than isNotEmpty; bean introspection still maps it to the notEmpty
     * property.
     */
    public boolean getNotEmpty() {
        return notEmpty;
    }

    public void setNotEmpty(boolean notEmpty) {
        this.notEmpty = notEmpty;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }
}
