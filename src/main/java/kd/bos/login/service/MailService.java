/*
 * Sends login verification codes by email through IMessageService. Construction runs the base
 * constructor first, which resolves the account, and then requires the account's email message
 * channel to be enabled, otherwise it throws EmailNoOpenException. After that, sendEmailByLogin
 * builds one plain-text message for a single recipient and hands it to the message service.
 */
package kd.bos.login.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.user.SmsService;
import kd.bos.login.utils.sms.LoginMessageUtils;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.IMessageService;
import kd.bos.service.ServiceFactory;

/**
 * login verification code mail
 */
public class MailService extends AbstractBaseService{
    private static final String EMAIL = "email";
    private static final String BOS_LOGIN = "bos-login";
    private Integer msgTimeout;
    /**
     * Field initializers run after the base constructor but before the constructor body, so the
     * service is obtained even when the channel check below then throws.
     */
    private IMessageService service = (IMessageService) ServiceFactory.getService("IMessageService");

    public MailService() {
        // Depends on account being filled in by AbstractBaseService, whose constructor runs before
        // this one.
        if (!SmsService.isMsgChannelEnable(account, EMAIL)) {
            throw new EmailNoOpenException();
        }
        msgTimeout = LoginMessageUtils.getMsgTimeout(account);
    }

    /**
     * use message service
     * @param email email address
     * @param code  verification code
     */
    public void sendEmailByLogin(String email, String code) {
        EmailInfo emailInfo = new EmailInfo();
        // Plain text content type, so the localized body below is sent as is, without markup.
        emailInfo.setContentMimeType("TEXT");
        List<String> receivers = new ArrayList<>();
        receivers.add(email);

        emailInfo.setReceiver(receivers);
        emailInfo.setTitle(ResManager.loadKDString("邮箱验证码", "LoginAction_27", BOS_LOGIN));
        StringBuffer sb = new StringBuffer(ResManager.loadKDString("验证码：", "ResetPasswordAction_10", BOS_LOGIN));
        // Body layout: localized prefix, then the code, a full-width comma, then a localized
        // suffix. For example, code "123456" appears straight after the prefix.
        sb.append(code).append("，").append(ResManager.loadKDString("来自邮箱验证码登录，5分钟有效。", "LoginAction_29", BOS_LOGIN));
        emailInfo.setContent(sb.toString());

        // Sent to exactly one receiver, the address that was passed in; it is not checked for null
        // or empty here.
        service.sendEmail(emailInfo);
    }
}
