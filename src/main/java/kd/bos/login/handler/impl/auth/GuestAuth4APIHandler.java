/*
 * Lets an API request made as the guest user through. doMatch asks LoginUtils.isAPIByGuestUser
 * with both extra arguments null, and doHandle calls doGuestVisit with an empty string rather than
 * a session id.
 */
package kd.bos.login.handler.impl.auth;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginAuthHandler;
import kd.bos.login.utils.LoginUtils;

public class GuestAuth4APIHandler extends AbstractLoginAuthHandler {
    public GuestAuth4APIHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        return LoginUtils.isAPIByGuestUser(context.getRequestWrapper(), context.getResponseWrapper(), null, null);
    }

    @Override
    protected void doHandle() throws Exception {
        doGuestVisit("");
    }
}
