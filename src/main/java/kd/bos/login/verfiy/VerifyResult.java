/*
 * Immutable outcome of one verifier call; both values are fixed by the constructor, and the
 * message matters only when succeed is false.
 */
package kd.bos.login.verfiy;

/**
 * 校验器的结果：是否通过，不通过时的提示信息。
 */
public class VerifyResult {

    private final boolean succeed;
    private final String errorMessage;

    public VerifyResult(boolean succeed, String errorMessage) {
        this.succeed = succeed;
        this.errorMessage = errorMessage;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
