/*
 * Serializable holder with only getters and setters; nothing here validates the URL, counts or
 * expiry.
 */
package kd.bos.login.service.dto;

import java.io.Serializable;

/**
 * 生成访客安全地址的参数：目标地址、授权码附带的参数名/值、允许使用次数和有效期（秒）。
 */
public class BuildSecureUrlParam implements Serializable {

    /**
     * Fixed serial version, so the serialized form stays compatible while the fields are
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String url;
    private String paramName;
    private String paramValue;
    /**
     * Boxed Integer, so an unset count reads null rather than 0.
     */
    private Integer allowUseTimes;
    /**
     * Also boxed and null until set; a value of 300 means five minutes.
     */
    private Integer expireTime;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public Integer getAllowUseTimes() {
        return allowUseTimes;
    }

    public void setAllowUseTimes(Integer allowUseTimes) {
        this.allowUseTimes = allowUseTimes;
    }

    public Integer getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Integer expireTime) {
        this.expireTime = expireTime;
    }
}
