// Stand-in for the host platform: the open-API platform's result (status, error code, message, data).
package kd.bos.service.authorize.model;

public class ApiCommonResult<T> {

    private boolean status;
    private String errorCode;
    private String message;
    private T data;

    public static <T> ApiCommonResult<T> getSuccessResult(String errorCode, T data) {
        ApiCommonResult<T> result = new ApiCommonResult<T>().success(data);
        result.errorCode = errorCode;
        return result;
    }

    public ApiCommonResult<T> success(T data) {
        this.status = true;
        this.errorCode = "0";
        this.data = data;
        return this;
    }

    public ApiCommonResult<T> fail(String message, String errorCode) {
        this.status = false;
        this.message = message;
        this.errorCode = errorCode;
        return this;
    }

    public boolean getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
