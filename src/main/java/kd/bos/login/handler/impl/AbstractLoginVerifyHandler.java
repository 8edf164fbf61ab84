/*
 * Base for handlers that run only when the client session is already valid, with doMatch supplying
 * the handler-specific condition.
 */
package kd.bos.login.handler.impl;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;

/**
 * 登录验证处理器抽象类
 * 客户端会话有效时才参与匹配
 */
public abstract class AbstractLoginVerifyHandler extends AbstractLoginHandler {


    public AbstractLoginVerifyHandler(LoginHandlerContext context, LoginHandlerResult handlerResult){
        super(context,handlerResult);
    }

    /**
     * 客户端会话有效时再判断是否匹配
     * @return
     */
    public boolean isMatch() {
        // An invalid session returns false without evaluating doMatch.
        if(!validClientSession()) {
            return false;
        }
        return doMatch();
    }

    /**
     * 具体处理器的匹配条件
     * @return
     */
    protected abstract boolean doMatch();


}
