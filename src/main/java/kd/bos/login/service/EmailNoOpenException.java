/*
 * Login business exception, raised by MailService when the email channel is disabled, with a
 * localized bos-login message under LoginErrorCode.loginBizException.
 */
package kd.bos.login.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;

public class EmailNoOpenException extends KDException {

    public EmailNoOpenException() {
        super(LoginErrorCode.loginBizException, new Object[]{ResManager.loadKDString("未启用电子邮件。", "EmailNoOpenException_0", "bos-login")});
    }
}
