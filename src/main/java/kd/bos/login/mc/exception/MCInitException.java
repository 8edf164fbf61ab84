/*
 * Unchecked exception for MC initialization failures that carries an error code; the message-only
 * constructor sets code "0", while the cause-taking constructor leaves it null.
 */
package kd.bos.login.mc.exception;

/**
 * MC 初始化异常
 **/
public class MCInitException extends RuntimeException {
    private String errCode;
    private static final String DEFAULT_ERROR_CODE = "0";

    public MCInitException(String msg) {
        this(DEFAULT_ERROR_CODE, msg);
    }

    public MCInitException(String errCode, String msg) {
        super(msg);
        this.errCode = errCode;
    }

    public MCInitException(String msg, Throwable e) {
        super(msg, e);
    }

    public String getErrCode() {
        return errCode;
    }
}
