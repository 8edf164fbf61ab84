/*
 * Matches any request whose context marks a guest user and hands the client session to
 * doGuestVisitStandardRC. The guest resource handlers use the same routine as their fallback.
 */
package kd.bos.login.handler.impl.verify;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginVerifyHandler;

public class GuestSessionVerifyHandler extends AbstractLoginVerifyHandler {

    public GuestSessionVerifyHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        return context.isGuestUser();
    }

    @Override
    protected void doHandle() throws Exception {
        doGuestVisitStandardRC(getClientSession());
    }

}
