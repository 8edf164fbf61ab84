// Stand-in for the host platform: the error codes the platform reserves for login.
package kd.bos.exception;

public class LoginErrorCode {

    public static final ErrorCode loginBizException = new ErrorCode("bos.login.loginBizException", "%s");
    public static final ErrorCode systemError = new ErrorCode("bos.login.systemError", "%s");
}
