/*
 * Decides whether a guest may call an API resource. It matches only requests that are both guest
 * and API. LoginUtils then judges access: a denied guest gets a 401-style JSON body written to the
 * response followed by doResponse, and an allowed guest goes on to the standard guest visit
 * handling.
 */
package kd.bos.login.handler.impl.verify;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginVerifyHandler;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.JSONUtils;

/**
 * 判断游客能否访问api资源
 */

public class GuestVerify4APIResourceHandler extends AbstractLoginVerifyHandler {

    public GuestVerify4APIResourceHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        // Both flags must hold, so neither a guest on a non-API request nor a non-guest API call
        // is matched here.
        return context.isGuestUser() && context.isAPI();
    }

    @Override
    protected void doHandle() throws Exception {
        boolean isGuestAPI = LoginUtils.isAPIByGuestUser(context.getRequestWrapper(), context.getResponseWrapper(), null, getClientSession());
        if (!isGuestAPI) {
            String sLoginJson = getUnauthorizedData();
            ActionUtil.writeResponseJson(context.getResponseWrapper(), sLoginJson);
            doResponse();
        } else {
            doGuestVisitStandardRC(getClientSession());
        }
    }

    /**
     * Builds the error body with two sets of keys: errorCode, status, message and success, plus
     * error_code and error_desc. errorCode is the string "401", while error_code is the integer 1.
     * Both message fields use the LoginFilter_2 resource text from bos-login.
     */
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

}
