/*
 * Acts as a catch-all session check. It matches every request and passes a valid client session to
 * doSuccess. Otherwise it picks a failure path by request kind: API calls get a 401 JSON body,
 * URIs containing /asimov/ go to a dedicated LoginManage method, and everything else goes through
 * loginFail.
 */
package kd.bos.login.handler.impl.verify;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.LoginType;
import kd.bos.login.filter.LoginManage;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.util.JSONUtils;

/**
 * 先验证下session
 */
public class LoginValidHandler extends AbstractLoginHandler {

    /**
     * Shared by the /asimov/ branch and by every branch of loginFail.
     */
    private LoginManage loginManage = new LoginManage();

    public LoginValidHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() {
        // Always matches; the real decision is made in doHandle by validClientSession.
        return true;
    }

    @Override
    protected void doHandle() throws Exception {
        if (validClientSession()) {
            doSuccess(getClientSession());
        } else {
            doProcess4Fail();
        }
    }

    private void doProcess4Fail() throws Exception {
        if (context.isAPI()) {
            String sLoginJson = getUnauthorizedData();
            ActionUtil.writeResponseJson(context.getResponseWrapper(), sLoginJson);
            doResponse("access api fail, session's not find");
        } else if (context.getRequestURI().contains("/asimov/")) {
            try {
                loginManage.doYunzhijiaPubacc(context.getRequestWrapper(), context.getResponseWrapper());
            } catch (Exception e) {
                // Any failure on the /asimov/ path is rethrown as a ServletException that carries
                // only the original message text.
                throw new ServletException(e.getMessage());
            }
        } else {
            loginFail(context.getRequestWrapper(), context.getResponseWrapper());
            // Unlike the API branch, doResponse is called here without a detail string.
            doResponse();
        }
    }

    private String getUnauthorizedData() throws IOException {
        Map<String, Object> mpErr = new HashMap<String, Object>(8);
        mpErr.put("errorCode", "401");
        mpErr.put("status", false);
        mpErr.put("message", ResManager.loadKDString("未经授权的访问。 ", "LoginFilter_2", "bos-login"));
        mpErr.put("success", false);
        mpErr.put("error_code", 1);
        mpErr.put("error_desc", ResManager.loadKDString("未经授权的访问。 ", "LoginFilter_2", "bos-login"));
        return JSONUtils.toString(mpErr);
    }

    private void loginFail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Order matters here. STANDALONE is checked first. MOBILE goes to light-app login only
        // when enableYzjApps is false for the tenant. A mobile login with it enabled, and every
        // other login type, falls through to authFailProcess.
        if (LoginType.STANDALONE == context.getLoginType()) {
            loginManage.redirectToStandaloneLogin(request, response);
        } else if (LoginType.MOBILE == context.getLoginType() && !LoginManage.enableYzjApps(context.getTenantId())) {
            loginManage.loginByLightAppId(request, response, context.getAppId(), context.getCloudTicket());
        } else {
            loginManage.authFailProcess(request, response, context, handlerResult);
        }
    }

}
