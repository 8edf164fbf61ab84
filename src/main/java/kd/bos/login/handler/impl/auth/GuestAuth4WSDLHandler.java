/*
 * Admits requests that the context flags with isNeedWsdl as guest visits; the match rests only on
 * that flag, and doHandle passes an empty string to doGuestVisit.
 */
package kd.bos.login.handler.impl.auth;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginAuthHandler;

public class GuestAuth4WSDLHandler extends AbstractLoginAuthHandler {
    public GuestAuth4WSDLHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        return context.isNeedWsdl();
    }

    @Override
    protected void doHandle() throws Exception {
        doGuestVisit("");
    }
}
