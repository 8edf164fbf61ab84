/*
 * Carries an APIErrorCode alongside the platform exception, passing that code's ErrorCode up to
 * KDException so callers can read both.
 */
package kd.bos.login.api;

import kd.bos.exception.KDException;

/**
 * API调用系统异常
 *
 */
public class APIKDException extends KDException {

    private APIErrorCode apiErrorCode;

    /**
     * Leaves apiErrorCode null, so getApiErrorCode returns null for exceptions built from a plain
     * message.
     */
    public APIKDException(String message) {
        super(message);
    }

    public APIKDException(APIErrorCode apiErrorCode, String arg, Throwable cause) {
        super(apiErrorCode.getErrorCode(), arg, cause);
        this.apiErrorCode = apiErrorCode;
    }

    public APIKDException(APIErrorCode apiErrorCode, Object... args) {
        super(apiErrorCode.getErrorCode(), args);
        this.apiErrorCode = apiErrorCode;
    }

    public APIKDException(Throwable cause, APIErrorCode apiErrorCode, Object... args) {
        super(cause, apiErrorCode.getErrorCode(), args);
        this.apiErrorCode = apiErrorCode;
    }

    public APIErrorCode getApiErrorCode() {
        return this.apiErrorCode;
    }

}
