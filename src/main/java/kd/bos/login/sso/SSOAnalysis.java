/*
 * Resolves the language, account and tenant number used when a login arrives through single
 * sign-on. An account id from a tenant-configured SSO plugin bean takes precedence. Otherwise the
 * account comes from the request via LoginAccountFactory, helped by a tenant number found through
 * successive fallbacks.
 */
package kd.bos.login.sso;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.lang.Lang;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

public class SSOAnalysis{

    public static Lang getLangForSSO(HttpServletRequest request, UserAuthResult uar) {
        // The language from the auth result wins; the request's login language is used only when
        // it is null.
        return uar.getLangugage() != null ? uar.getLangugage() : LoginLangUtils.getLoginLanguage(request);
    }

    public static Account getAccountForSSO(HttpServletRequest request) {
        String accountIdForSSO = getAccountIdForSSO(request);
        if (StringUtils.isNotBlank(accountIdForSSO)){
            return AccountUtils.getAccountById(accountIdForSSO);
        } else {
            // An empty optional is passed when no tenant number is found by any fallback.
            return LoginAccountFactory.createInstanceByHttpRequest(request, Optional.ofNullable(getTenantNoForSSO(request))).getAccount();
        }
    }

    /**
     * Returns null when the tenant has no plugin name configured; otherwise the named bean must be
     * a ThirdSSOAuthHandler.
     */
    public static String getAccountIdForSSO(HttpServletRequest request) {
        String ssoPluginName = SystemPropertyUtils.getProptyByTenant("svc_login_session_sso_plugin", RevProxyUtil.getTenantId(request));
        if (StringUtils.isNotBlank(ssoPluginName)) {
            ThirdSSOAuthHandler ssoAuthHandler = (ThirdSSOAuthHandler) BeanUtils.getBean(ssoPluginName);
            return ssoAuthHandler.getSSOAccount(request);
        }
        return null;
    }

    /**
     * Tries the "tenantNo" request parameter, then the reverse-proxy tenant code, then the JVM
     * property "login.sso.tenantno"; may return null.
     */
    public static String getTenantNoForSSO(HttpServletRequest request) {
        String tenantNo = request.getParameter("tenantNo");
        if (kd.bos.login.utils.StringUtils.isEmpty(tenantNo)) {
            tenantNo = RevProxyUtil.getTenantCode(request);
        }

        if (kd.bos.login.utils.StringUtils.isEmpty(tenantNo)){
            tenantNo = System.getProperty("login.sso.tenantno");
        }
        return tenantNo;
    }
}
