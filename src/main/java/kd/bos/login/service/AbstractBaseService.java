/*
 * Base for login services: its constructor loads the Account for the current RequestContext's
 * account id into the protected account field.
 */
package kd.bos.login.service;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;

public abstract class AbstractBaseService {
    protected Account account;


    public AbstractBaseService() {
        RequestContext requestContext = RequestContext.get();
        account = AccountUtils.getAccountById(requestContext.getAccountId());
    }
}
