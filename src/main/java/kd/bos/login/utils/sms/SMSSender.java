/*
 * Declares three ways to send an SMS, adding in turn a signature and a language for templated
 * messages; each answers with a boolean.
 */
package kd.bos.login.utils.sms;

import kd.bos.lang.Lang;

/**
 * 短信发送
 */
public interface SMSSender {

    boolean sendMessage(String phoneNumber, String message);

    boolean sendMessage(String phoneNumber, String message, String signature);

    /**
     * 按短信模板发送，message 为模板参数（验证码）
     */
    boolean sendMessage(String phoneNumber, String message, String signature, Lang lang);
}
