// Stand-in for the host platform: the open-API platform's error codes.
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {

    HTTP_UNAUTHORIZED("401");

    private final String code;

    ApiErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
