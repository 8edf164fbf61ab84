/*
 * Holds the account and password entered at login; both are fixed at construction. The login type
 * can be changed and stays null until setLoginType is called.
 */
package kd.bos.login.thirdauth;

/**
 * 登录凭证：用户输入的账号、密码及登录类型（"1" 表示按手机号登录）。
 */
public class UserAccount {

    private final String account;

    private final String password;

    private String loginType;

    public UserAccount(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }
}
