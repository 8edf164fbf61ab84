/*
 * Redirects requests carrying a YZJ share path key to a URL built from the request, then ends
 * handling with doResponse rather than a success or failure. doMatch only checks that the key is
 * non-blank; the redirect URL passes through encodeRedirectURL twice before sendRedirect.
 */
package kd.bos.login.handler.impl.verify;

import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginVerifyHandler;
import kd.bos.login.utils.URLUtils;

import org.apache.commons.lang3.StringUtils;

public class YZJShareHandler extends AbstractLoginVerifyHandler {

    public YZJShareHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {

        return StringUtils.isNotBlank(context.getYzjSharePathKey());
    }

    @Override
    protected void doHandle() throws Exception {
        String redirectMe = URLUtils.buildRedirectUrl(context.getRequestWrapper());
        String encodedUrl = context.getResponseWrapper()
            .encodeRedirectURL(context.getResponseWrapper().encodeRedirectURL(redirectMe));
        context.getResponseWrapper().sendRedirect(encodedUrl);
        doResponse();
    }

}
