/*
 * Serializable holder whose ids are boxed Longs set through primitive setters, so they read null
 * only until first set and can never be set back to null.
 */
package kd.bos.login.service.dto;

import java.io.Serializable;

/**
 * 传给 ILoginUserService 的用户数据：用户id、云通行证 uid、新密码（已加密）和密码历史。
 */
public class LoginUserDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private Long uid;
    /**
     * Stored as given; nothing here encodes or checks it.
     */
    private String password;
    /**
     * Carried alongside the new password as an opaque string.
     */
    private String passwordHis;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordHis() {
        return passwordHis;
    }

    public void setPasswordHis(String passwordHis) {
        this.passwordHis = passwordHis;
    }
}
