/*
 * Jackson-mapped response bean whose snake_case accessors match the JSON field names directly, so
 * no renaming annotations are needed. Unknown fields are ignored at both levels, and data may be
 * null when the call failed.
 */
package kd.bos.login.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 云通行证 auth/user/access_token 接口的响应：errcode 为 0 时 data 带 access_token 和 uid，
 * 否则 description_cn 为中文错误描述。属性名与响应 JSON 字段一致。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessTokenInfo {

    /**
     * Primitive int, so it stays 0 when the field is absent from the response.
     */
    private int errcode;
    private String description_cn;
    private Data data;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getDescription_cn() {
        return description_cn;
    }

    public void setDescription_cn(String description_cn) {
        this.description_cn = description_cn;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        private String access_token;
        private String uid;

        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }
}
