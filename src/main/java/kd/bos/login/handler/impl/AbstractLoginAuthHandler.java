/*
 * Base for handlers that run only when the client session is not yet valid, leaving the specific
 * condition to doMatch.
 */
package kd.bos.login.handler.impl;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;

/**
 * 登录鉴权处理器抽象类
 * 客户端会话无效时才参与匹配
 */
public abstract class AbstractLoginAuthHandler extends AbstractLoginHandler {


    public AbstractLoginAuthHandler(LoginHandlerContext context, LoginHandlerResult handlerResult){
        super(context,handlerResult);
    }

    /**
     * A valid session short-circuits to false before doMatch is evaluated.
     */
    public boolean isMatch() {
        if(validClientSession()) {//客户端会话已有效则不匹配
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
