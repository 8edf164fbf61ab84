/*
 * Handles "/auth/logout.do": it ends the client session, chooses where the browser goes next, and
 * then doResponse completes the request. loginoutForSession removes the session through
 * LoginManage and records the online-user logout. When the account's center has third-party SSO
 * with a plugin, it hands the logout to that plugin. Otherwise doLogout picks a redirect by mode:
 * the site root for standalone, the mobile login page for mobile agents, and for desktop agents
 * the multi-center or single login page unless a checked redirect page is given.
 */
package kd.bos.login.handler.impl.common;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginType;
import kd.bos.login.filter.LoginManage;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.OnlineUserUtil;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.RevProxyUtil;

/**
 * 退出登录请求
 *
 */
public class LoginOutResourceHandler extends AbstractLoginHandler {
    private static final String LOGOUT_URL = "/auth/logout.do";

    public LoginOutResourceHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() {
        return context.getRequestURI().contains(LOGOUT_URL);
    }

    @Override
    protected void doHandle() throws Exception {
        doLogout(context.getRequestWrapper(), context.getResponseWrapper());
        doResponse();
    }

    /**
     * 登出处理
     */
    private void doLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // 会话跳转
        if (loginoutForSession(request, response)) {
            return;
        }
        // mainWebSite is used as a prefix with no separator added; for example, "login.html" is
        // appended to it directly.
        String mainWebSite = RevProxyUtil.getURLContextPath(request);
        String redirectPage = request.getParameter("redirect");
        // The redirect parameter goes through URLUtils.checkRedirectUrl before use; the
        // multi-center and single-version branches append the checked value straight to
        // mainWebSite.
        redirectPage = URLUtils.checkRedirectUrl(request, redirectPage);

        // 单机跳转
        if (isStandLone()) {
            //返回登录页
            response.sendRedirect(String.format("%s", mainWebSite));

        } else {
            // 终端判断
            if (AgentUtil.isMobile(request)) {
                // The mobile branch reads and checks the parameter again, then adds it as a query,
                // e.g. mainWebSite + "login-mobile.html?redirect=" + value; an empty value leaves
                // the bare page URL.
                String redirect = request.getParameter("redirect");
                redirect = URLUtils.checkRedirectUrl(request, redirect);
                //返回移动端登录页
                String url = String.format("%slogin-mobile.html", mainWebSite);
                if (StringUtils.isNotEmpty(redirect)) {
                    url += ("?redirect=" + redirect);
                }
                response.sendRedirect(url);
            } else {
                // 租户类型判断
                if (LoginUtils.isMCSystem()) { // 多中心版
                    // An empty checked redirect falls back to the multi-center login page; the
                    // single-version branch below falls back to login.html the same way.
                    if (kd.bos.util.StringUtils.isEmpty(redirectPage)) {
                        response.sendRedirect(String.format("%slogin-mc.html", mainWebSite));
                    } else {
                        response.sendRedirect(String.format("%s%s", mainWebSite, redirectPage));
                    }

                } else { // 单版本
                    if (kd.bos.util.StringUtils.isEmpty(redirectPage)) {
                        response.sendRedirect(String.format("%slogin.html", mainWebSite));
                    } else {
                        response.sendRedirect(String.format("%s%s", mainWebSite, redirectPage));
                    }
                }
            }
        }

    }

    /**
     * 是否会话方式登录
     */
    private boolean loginoutForSession(HttpServletRequest request, HttpServletResponse response) {
        String sessionId = getClientSession();
        // The apptype and client attributes are read ahead of removeSessionId and passed, together
        // with the session id, to OnlineUserUtil.logout.
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        Map<String, String> attributes = sessionDAO.getAttributesAsMap(new String[]{"apptype", "client"});
        attributes.put("sessionId", sessionId);
        String accountId = "";
        String tenantId = RevProxyUtil.getTenantCode(request);
        // accountId starts empty and is replaced by what removeSessionId returns; that value
        // selects the account whose SSO settings are checked below.
        accountId = new LoginManage().removeSessionId(request, response, sessionId, accountId, tenantId);
        // A failure in the online-user bookkeeping is logged and does not stop the logout.
        try {
            OnlineUserUtil.logout(attributes);
        } catch (Exception e) {
            logger.error("onlineUser===>" + e.getMessage());
        }
        Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountId, request).getAccount();
        String plugin = currentCenter.getSsoPlugin();
        //如果账号中心开启了第三方单点登录，需要做退出的清理操作
        if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())
                && StringUtils.isNotEmpty(plugin)) {
            boolean needExe = true;
            // When the center supports login under SSO, a non-empty cache entry keyed by session
            // and account id skips the plugin logout, so the normal page redirect runs instead.
            if (LoginUtils.isSupportLoginUnderSSO(currentCenter)) {
                String cacheValue = CacheLoginData.getAttribute("",
                        LoginUtils.getSSOSupportCachkey(sessionId, currentCenter.getAccountId()));
                if (StringUtils.isNotEmpty(cacheValue)) {
                    needExe = false;
                }
            }
            // Returning true makes doLogout send no redirect of its own after the plugin's
            // callTrdSSOLogin.
            if (needExe) {
                ThirdSSOAuthHandler sso = (ThirdSSOAuthHandler) BeanUtils.getBean(plugin);
                String site = sso.getERPCallback(request, tenantId, currentCenter.getAccountId());
                sso.callTrdSSOLogin(request, response, site);
                return true;
            }
        }
        return false;
    }

    /**
     * 是否单机模式
     */
    private boolean isStandLone() {
        return LoginType.STANDALONE == context.getLoginType();
    }
}
