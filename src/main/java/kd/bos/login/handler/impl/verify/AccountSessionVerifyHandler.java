/*
 * Checks the account named in a posted request. When LoginUtils judges it matches, the handler
 * writes the no-account message instead of continuing the login.
 */
package kd.bos.login.handler.impl.verify;

import java.util.Optional;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.account.LoginAccount;
import kd.bos.login.utils.account.LoginAccountFactory;

/**
 * 校验请求中的account，匹配时提示账户信息
 */
public class AccountSessionVerifyHandler extends AbstractLoginHandler {

    public AccountSessionVerifyHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() {
        // Optional.empty() supplies no preset value, so the LoginAccount is built from the request
        // and response alone.
        LoginAccount loginAccount = LoginAccountFactory.createInstanceByPostRequest(context.getRequestWrapper(), context.getResponseWrapper(), Optional.empty());
        return LoginUtils.isAccountBoolean(context.getRequestWrapper(), loginAccount);
    }

    @Override
    protected void doHandle() throws Exception {
        LoginUtils.showNoAccountMsg(context.getRequestWrapper(), context.getResponseWrapper());
    }
}
