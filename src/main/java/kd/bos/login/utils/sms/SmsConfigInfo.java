/*
 * Holds the cloud SMS settings as a mutable bean: ids and secret strings for the seed and SMS
 * apps, a service id, and three string maps for login templates, reset-password templates and
 * signatures. The map setters turn a null argument into a new empty map, so none of the three maps
 * is null after construction or after any setter call.
 */
package kd.bos.login.utils.sms;

import java.util.HashMap;
import java.util.Map;

/**
 * 云平台短信配置：种子应用、短信应用密钥、服务 id，以及按语言的模板和签名
 */
public class SmsConfigInfo {

    private String seedAppId;
    private String seedAppStr;
    private String smsAppId;
    private String smsAppStr;
    private String serviceId;
    private Map<String, String> smsLoginTemplate = new HashMap<>();
    private Map<String, String> smsResetpwdTemplate = new HashMap<>();
    private Map<String, String> signTemplate = new HashMap<>();

    public String getSeedAppId() {
        return seedAppId;
    }

    public void setSeedAppId(String seedAppId) {
        this.seedAppId = seedAppId;
    }

    public String getSeedAppStr() {
        return seedAppStr;
    }

    public void setSeedAppStr(String seedAppStr) {
        this.seedAppStr = seedAppStr;
    }

    public String getSmsAppId() {
        return smsAppId;
    }

    public void setSmsAppId(String smsAppId) {
        this.smsAppId = smsAppId;
    }

    public String getSmsAppStr() {
        return smsAppStr;
    }

    public void setSmsAppStr(String smsAppStr) {
        this.smsAppStr = smsAppStr;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * Returns the held map itself, so changes the caller makes to it alter this configuration.
     */
    public Map<String, String> getSmsLoginTemplate() {
        return smsLoginTemplate;
    }

    /**
     * null 时保留空表，模板查找不会因缺少配置而出错
     */
    public void setSmsLoginTemplate(Map<String, String> smsLoginTemplate) {
        this.smsLoginTemplate = smsLoginTemplate == null ? new HashMap<>() : smsLoginTemplate;
    }

    public void setSmsResetpwdTemplate(Map<String, String> smsResetpwdTemplate) {
        // Same null rule as the login templates; a non-null map is stored by reference, not
        // copied.
        this.smsResetpwdTemplate = smsResetpwdTemplate == null ? new HashMap<>() : smsResetpwdTemplate;
    }

    public Map<String, String> getSignTemplate() {
        return signTemplate;
    }

    public void setSignTemplate(Map<String, String> signTemplate) {
        this.signTemplate = signTemplate == null ? new HashMap<>() : signTemplate;
    }
}
