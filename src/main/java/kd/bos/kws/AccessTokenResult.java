/*
 * Carries the outcome of a getAccessToken call as a plain bean that is filled through setters and
 * read back through getters. A new instance starts with success false and every string null, so a
 * caller sets success and then either accessToken or the error pair.
 */
package kd.bos.kws;

/**
 * WebService getAccessToken 的返回结果：成功标志、访问令牌（会话id），失败时带错误码和描述。
 * JAX-WS 按 getter/setter 序列化，所以需要公开的无参构造和成对的访问器。
 */
public class AccessTokenResult {

    /**
     * Primitive boolean, so an unset result reads as a failure rather than null; the getter is
     * isSuccess, which gives the property name success.
     */
    private boolean success;
    private String accessToken;
    private String errorCode;
    private String errorDescription;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
