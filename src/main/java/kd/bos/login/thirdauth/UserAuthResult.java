/*
 * Mutable carrier that an authenticator fills and the login flow reads. It holds the success flag,
 * which user property the value is and the value itself, an error description, and optional
 * extras: a temporary-login flag, the third-party type, a preferred language and the joined
 * enterprise ids.
 */
package kd.bos.login.thirdauth;

import java.util.List;

import kd.bos.lang.Lang;

/**
 * 账号密码或第三方单点认证的结果。user 可以是账号文本，也可以是通行证 uid 等对象，
 * 取用时按 String.valueOf 转成文本。
 */
public class UserAuthResult {

    /**
     * Starts false, so a result that is never marked reports failure.
     */
    private boolean sucess;

    /**
     * Defaults to Unknown, so a result whose type is never set names no lookup field.
     */
    private UserProperType userType = UserProperType.Unknown;

    private Object user;

    private String errDesc;

    private boolean temporaryLogin;

    private String thirdType;

    private Lang langugage;

    private List<Long> joinedEids;

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public UserProperType getUserType() {
        return userType;
    }

    public void setUserType(UserProperType userType) {
        this.userType = userType;
    }

    public Object getUser() {
        return user;
    }

    public void setUser(Object user) {
        this.user = user;
    }

    public String getErrDesc() {
        return errDesc;
    }

    public void setErrDesc(String errDesc) {
        this.errDesc = errDesc;
    }

    public boolean getTemporaryLogin() {
        return temporaryLogin;
    }

    public void setTemporaryLogin(boolean temporaryLogin) {
        this.temporaryLogin = temporaryLogin;
    }

    public void setThirdType(String thirdType) {
        this.thirdType = thirdType;
    }

    public String getThirdType() {
        return thirdType;
    }

    public Lang getLangugage() {
        return langugage;
    }

    /**
     * 单点登录插件可带出用户的语言，优先于登录页语言。
     */
    public void setLangugage(Lang langugage) {
        this.langugage = langugage;
    }

    public void setJoinedEids(List<Long> joinedEids) {
        this.joinedEids = joinedEids;
    }
}
