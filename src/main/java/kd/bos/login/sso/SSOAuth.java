package kd.bos.login.sso;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.session.SessionInfo;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Session single sign-on through the tenant's SSO plugin (property svc_login_session_sso_plugin,
 * a ThirdSSOAuthHandler class name). Built per request; without a usable plugin the constructor
 * throws a KDException with an {@link SSOErrorCode}, which callers take as "no SSO".
 */
public class SSOAuth implements ISSOAuth, ISSOLogin {
    private static Log logger = LogFactory.getLog(SSOAuth.class);
    private static final String SSO_PLUGIN = "svc_login_session_sso_plugin";

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ThirdSSOAuthHandler ssoHandler;

    public SSOAuth(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        String plugin = SystemPropertyUtils.getProptyByTenant(SSO_PLUGIN, RevProxyUtil.getTenantId(request));
        if (StringUtils.isBlank(plugin)) {
            throw new KDException(SSOErrorCode.notConfigured, new Object[0]);
        }
        Object bean;
        try {
            bean = BeanUtils.getBean(plugin.trim());
        } catch (RuntimeException e) {
            logger.error("SSO plugin " + plugin + " cannot be loaded", e);
            bean = null;
        }
        if (!(bean instanceof ThirdSSOAuthHandler)) {
            throw new KDException(SSOErrorCode.pluginUnavailable, new Object[]{plugin});
        }
        this.ssoHandler = (ThirdSSOAuthHandler) bean;
    }

    /**
     * Asks the plugin who the request belongs to; a user found in the system gets a new web
     * session (SET), anything else leaves the request alone (DONOTHING).
     */
    @Override
    public SSOAuthResult auth() {
        UserAuthResult uar = ssoHandler.getTrdSSOAuth(request, response);
        if (uar == null || !uar.isSucess() || uar.getUser() == null
                || StringUtils.isBlank(String.valueOf(uar.getUser()))) {
            return SSOAuthResult.donothing();
        }
        Account account = SSOAnalysis.getAccountForSSO(request);
        Lang lang = SSOAnalysis.getLangForSSO(request, uar);
        String user = String.valueOf(uar.getUser());
        Map<String, String> userInfo = LoginUtils.getUserInfoByUserResult(lang, account, uar, user);
        if (userInfo == null || userInfo.isEmpty() || "0".equals(userInfo.get("success"))) {
            logger.info("SSO user is not in the system: " + user);
            return SSOAuthResult.donothing();
        }
        String sessionId = SessionUtils.createNewSession(request, response, account, lang,
                NetAddressUtils.getRemoteHost(request), userInfo, LoginClientEnum.WEB);
        return SSOAuthResult.set(sessionId);
    }

    /**
     * Checks an existing session against the plugin: when the plugin names another data center
     * than the session's, the session is to be dropped (RESET).
     */
    @Override
    public SSOAuthResult retryAuth(String sessionId) {
        String ssoAccountId = SSOAnalysis.getAccountIdForSSO(request);
        if (StringUtils.isBlank(ssoAccountId) || StringUtils.isBlank(sessionId)) {
            return SSOAuthResult.donothing();
        }
        SessionInfo sessionInfo = SessionUtils.getSessinInfoBySessionId(sessionId);
        if (sessionInfo == null || StringUtils.isBlank(sessionInfo.getAccountId())
                || ssoAccountId.equals(sessionInfo.getAccountId())) {
            return SSOAuthResult.donothing();
        }
        logger.info("SSO account " + ssoAccountId + " differs from session account " + sessionInfo.getAccountId());
        return SSOAuthResult.reset();
    }

    @Override
    public void callSSOLogin(String backUrl) {
        ssoHandler.callTrdSSOLogin(request, response, backUrl);
    }
}
