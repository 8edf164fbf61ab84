/*
 * Matches requests that the context flags as API calls and passes the client session straight to
 * doSuccess, with no further checks in this class.
 */
package kd.bos.login.handler.impl.verify;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginVerifyHandler;

public class APIVerifyHandler extends AbstractLoginVerifyHandler {

    public APIVerifyHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        return context.isAPI();
    }

    @Override
    protected void doHandle() throws Exception {
        doSuccess(getClientSession());
    }

}
