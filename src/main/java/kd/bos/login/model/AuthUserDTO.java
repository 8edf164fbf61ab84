/*
 * Mutable bean with five string properties describing a user, all null until set. Getter-based
 * serialization turns them into JSON fields named userName, name, email, mobile and workNumber.
 */
package kd.bos.login.model;

/**
 * OpenAPI 授权码换取的用户信息（ApiAuthUserController.getUserInfo 的返回数据，按 getter 序列化）。
 */
public class AuthUserDTO {

    private String userName;
    private String name;
    private String email;
    private String mobile;
    private String workNumber;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getWorkNumber() {
        return workNumber;
    }

    public void setWorkNumber(String workNumber) {
        this.workNumber = workNumber;
    }
}
