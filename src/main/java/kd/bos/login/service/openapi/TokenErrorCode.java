/*
 * Lists the error codes the token service returns, each pairing an HTTP-style code string with a
 * localized description. getCode supplies the string placed in ApiCommonResult failures. getDesc
 * loads the description text through MultiLangEnmu on each call.
 */
package kd.bos.login.service.openapi;

import kd.bos.login.emun.MultiLangEnmu;

public enum TokenErrorCode {

    // 响应状况参考 HTTP 标准
    API_REQUEST_INVALID_PARAMETERS("400", new MultiLangEnmu("参数无效，如相应的用户不存在，租户不存在等", "TokenErrorCode_0", "bos-login")),
    UNAUTHORIZED_ACCESS("401", new MultiLangEnmu("未授权访问 (Token无效)", "TokenErrorCode_1", "bos-login")),
    SERVICE_ERROR("500", new MultiLangEnmu("服务异常，服务内部错误", "TokenErrorCode_2", "bos-login")),


    // 905 错误码，旧认证方式返回
    OLD_VALIDWAY("905", new MultiLangEnmu("旧认证方式", "TokenErrorCode_3", "bos-login"));

    private String code;

    private MultiLangEnmu desc;

    TokenErrorCode(String code, MultiLangEnmu desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return this.desc.loadKDString();
    }
}
