/*
 * Immutable outcome fixed at construction; read the flag through getSucess, and message may be
 * null when the check passes since nothing requires one.
 */
package kd.bos.login.model;

/**
 * 自定义登录校验（ILoginAuthenticationService.customLoginAuth）的结果：不通过时 message 为提示信息。
 */
public class LoginAuthResult {

    private final boolean sucess;
    private final String message;

    public LoginAuthResult(boolean sucess, String message) {
        this.sucess = sucess;
        this.message = message;
    }

    public boolean getSucess() {
        return sucess;
    }

    public String getMessage() {
        return message;
    }
}
