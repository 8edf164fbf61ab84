/*
 * Serves requests that carry a KDTicket post parameter and need no prior authentication. The
 * ticket is resolved to a session, the session to its user and account, and the user's record is
 * written back as a success response. Requests without a ticket, or with a null context, are left
 * to other handlers by returning false. Only the no-authentication hook is overridden, so the
 * authenticated hook keeps the default false.
 */
package kd.bos.login.api.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.api.ApiRequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.login.api.APIHandler;
import kd.bos.login.api.APILoginError;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionInfo;

public class APITicketHandler implements APIHandler{
    @Override
    public boolean doHanleDonotNeedAuthtication(ApiRequestContext rc){
        boolean isHandled = false;

        if(rc != null){
            Map<String, String> reqParaMap = rc.getPostData(HashMap.class);
            String ticket = reqParaMap.get("KDTicket");
            // An empty or missing ticket means this handler does not take the request, so control
            // falls through to return false.
            if (StringUtils.isNotEmpty(ticket)) {

                //通过ticket得到会话
                String sessionId = EncreptSessionUtils.getSessionIDByTicket(ticket);
                // No session exists for the ticket; this case and the missing-user case below
                // raise the same 400 error with the same expired-ticket message, so callers cannot
                // tell them apart.
                if (!StringUtils.isNotEmpty(sessionId)) {
                    throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, ResManager.loadKDString("该ticket已经过期。", "LoginAPI_30",
                            "bos-login", new Object[0]));
                }

                SessionInfo sessioninfo = LoginUtils.getSessinInfoBySessionId(sessionId);
                if (sessioninfo == null || StringUtils.isEmpty(sessioninfo.getUserId())) {
                    throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, ResManager.loadKDString("该ticket已经过期。", "LoginAPI_30",
                            "bos-login", new Object[0]));
                }
                Lang lang = LoginLangUtils.getLang(reqParaMap.get("language"));
                Account currentCenter = AccountUtils.getCorrectAccount(sessioninfo.getAccountId(), sessioninfo.getTenantId());
    			// The ERP user is looked up in the account resolved from the session's account and
    			// tenant, using the language name taken from the request's language parameter.
    			Map<String, String> mpErpUser = LoginUserService.getErpUserInfoByUserId(currentCenter, sessioninfo.getUserId(),lang.name());
    			Map<String, Object> mpERPLogin = new HashMap();
                mpERPLogin.put("success", true);
                mpERPLogin.put("error_code", APILoginError.APILOGIN_ERR_NOERROR);
                mpERPLogin.put("error_desc", "");
                mpERPLogin.put("accountId", currentCenter.getAccountId());
                mpERPLogin.put("mobile", mpErpUser.get("fphone"));
                mpERPLogin.put("email", mpErpUser.get("femail"));
                mpERPLogin.put("username", mpErpUser.get("fusername"));

                mpERPLogin.put("userid", mpErpUser.get("fid"));
                
                String needBinding = reqParaMap.get("needbinding");
                // The value is trimmed and matched ignoring case, so " TRUE " adds the binding
                // flag, while "yes" or an absent value leaves it out.
                if(StringUtils.isNotEmpty(needBinding) && "true".equalsIgnoreCase(needBinding.trim())) {
                    mpERPLogin.put("bindingflag", EncreptSessionUtils.getBindingFlag(sessionId));
    			}
                
                rc.writeSuccess(mpERPLogin);
                isHandled = true;
            }
        }
        return isHandled;
    }
}
