/*
 * Verifies a request against single sign-on state and, when the sign-on result says the session
 * must be reset, logs the client session out and may hand the browser to a third-party sign-on
 * plugin. doMatch runs first: it processes any logout request, then builds the SSOAuth kept in the
 * ssoAuth field, and SSO error codes from that constructor make the handler decline. doHandle
 * depends on that field, so it only works after a true doMatch; it asks ssoAuth to retry
 * authentication for the client session and acts on the result type. loginoutForSession removes
 * the session id, marks the online user logged out and, for accounts with a third-party source
 * type and a configured plugin, starts the plugin's login unless a cache entry suppresses it.
 */
package kd.bos.login.handler.impl.verify;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.login.CacheLoginData;
import kd.bos.login.filter.LoginManage;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginVerifyHandler;
import kd.bos.login.sso.ISSOAuth;
import kd.bos.login.sso.SSOAuth;
import kd.bos.login.sso.SSOAuthResult;
import kd.bos.login.sso.SSOErrorCode;
import kd.bos.login.thirdauth.AllSSOHandler;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.OnlineUserUtil;
import kd.bos.login.utils.StringUtils;
import kd.bos.util.RevProxyUtil;

public class SSOVerifyHandler extends AbstractLoginVerifyHandler {

    /**
     * Set only by doMatch; doHandle reads it, so it stays null until a match succeeds.
     */
    private ISSOAuth ssoAuth;

    public SSOVerifyHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        // Logout handling runs on every match attempt, before the SSOAuth construction and whether
        // or not the handler ends up matching.
        AllSSOHandler.handleLogoutLogic(context.getRequestWrapper());
        try {
            ssoAuth = new SSOAuth(context.getRequestWrapper(), context.getResponseWrapper());
            return true;
        } catch (KDException e) {
            // An SSO-specific error code means single sign-on does not apply to this request, so
            // the handler declines; any other KDException propagates.
            if (SSOErrorCode.match(e.getErrorCode())) {
                return false;
            } else {
                throw e;
            }
        }
    }

    @Override
    protected void doHandle() throws Exception {
        SSOAuthResult ssoAuthResult = loginSSOInterceptor();
        // DONOTHING ends without recording success or failure; RESET logs the session out and
        // fails; every other result type is treated as a system error.
        if (ssoAuthResult.getType() == SSOAuthResult.SSOSessionType.DONOTHING) {
            return;
        }
        if (ssoAuthResult.getType() == SSOAuthResult.SSOSessionType.RESET) {
            loginoutForSession(context.getRequestWrapper(), context.getResponseWrapper());
            doFail("sso session is fail, request account is change");
            return;
        }
        throw new KDException(LoginErrorCode.systemError);
    }

    /**
     * sso校验
     */
    private SSOAuthResult loginSSOInterceptor() {
        try {
            return ssoAuth.retryAuth(getClientSession());
        } catch (KDException e) {
            // SSO error codes during the retry become DONOTHING, so doHandle leaves the request
            // alone instead of failing it.
            if (SSOErrorCode.match(e.getErrorCode())) {
                return SSOAuthResult.donothing();
            } else {
                throw e;
            }
        }
    }

    /**
     * loginoutForSession:  remove seesion id. <br>
     */
    private boolean loginoutForSession(HttpServletRequest request, HttpServletResponse response) {
        String sessionId = getClientSession();
        String accountId = "";
        String tenantId = RevProxyUtil.getTenantCode(request);
        // The empty accountId goes in and is replaced by the value removeSessionId returns; that
        // returned id selects the account used below.
        accountId = new LoginManage().removeSessionId(request, response, sessionId, accountId, tenantId);
        try {
            // A failure here is only logged, so the session removal above stays in effect and the
            // plugin step still runs.
            OnlineUserUtil.logout(sessionId);
        } catch (Exception e) {
            logger.error("onlineUser===>" + e.getMessage());
        }
        Account currentCenter = AccountUtils.getCorrectAccount(accountId, tenantId);
        String plugin = currentCenter.getSsoPlugin();
        // Returns false without contacting a plugin when the account lacks the third-party source
        // type or has no plugin name.
        if (!LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())
                || StringUtils.isEmpty(plugin)) {
            return false;
        }
        boolean needExe = true;
        // For accounts that support login under sign-on, a non-empty cache entry keyed by session
        // id and account id suppresses the plugin call.
        if (LoginUtils.isSupportLoginUnderSSO(currentCenter)) {
            String cacheValue = CacheLoginData.getAttribute("",
                    LoginUtils.getSSOSupportCachkey(sessionId,
                            currentCenter.getAccountId()));
            if (StringUtils.isNotEmpty(cacheValue)) {
                needExe = false;
            }
        }
        if (needExe) {
            // The plugin name is resolved as a bean, and the callback site it computes is passed
            // back to it to start the third-party login; true is returned only on this path.
            ThirdSSOAuthHandler sso = (ThirdSSOAuthHandler) BeanUtils.getBean(plugin);
            String site = sso.getERPCallback(request, tenantId, currentCenter.getAccountId());
            sso.callTrdSSOLogin(request, response, site);
            return true;
        }
        return false;
    }

}
