/*
 * Immutable result pair: both values are fixed by the constructor and can only be read through
 * getters.
 */
package kd.bos.login.model;

/**
 * AI（人脸/声纹）登录回调的结果：是否成功和失败原因。
 */
public class AIResponseModel {

    private final boolean success;
    private final String message;

    public AIResponseModel(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
