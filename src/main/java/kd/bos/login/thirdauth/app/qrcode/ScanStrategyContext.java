/*
 * Wraps the chosen ScanStrategy and forwards the callback to it. When no strategy was chosen, it
 * answers with an unsupported-scan message. loginAndRedirect is the shared finish for strategies
 * in this package: it creates the web session first, then takes the redirect target cached under
 * the request's token, checks it, and falls back to index.html under the context path.
 */
package kd.bos.login.thirdauth.app.qrcode;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

/**
 * 持有选定的扫码策略并把回调交给它；没有可用策略时回应不支持的扫码方式。
 * 另提供各策略共用的收尾：建立网页会话后跳到登录页缓存的地址（QR_redirect_url，按 token）或首页。
 */
public class ScanStrategyContext {

    private static final String QR_REDIRECT_URL = "QR_redirect_url";

    private final ScanStrategy scanStrategy;

    public ScanStrategyContext(ScanStrategy scanStrategy) {
        this.scanStrategy = scanStrategy;
    }

    public void handleCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A null strategy is answered with a message in the response body instead of an exception,
        // so the callback still gets a reply.
        if (scanStrategy == null) {
            ActionUtil.writeResponseResult(response, ResManager.loadKDString("不支持的扫码登录方式。",
                    "ScanStrategyContext_0", "bos-login", new Object[0]));
            return;
        }
        scanStrategy.handleCallback(request, response);
    }

    /**
     * 为已认证的用户建立网页会话并跳转；跳转地址须通过本系统地址校验，否则跳首页。
     */
    static void loginAndRedirect(HttpServletRequest request, HttpServletResponse response, Account account,
            Map<String, String> userInfo) throws IOException {
        // The session is created before the redirect target is looked up, so a missing or rejected
        // target still leaves the user logged in.
        SessionUtils.createNewSession(request, response, account, LoginLangUtils.getLoginLanguage(request),
                NetAddressUtils.getRemoteHost(request), userInfo, LoginClientEnum.WEB);
        String token = request.getParameter("token");
        String url = null;
        if (StringUtils.isNotEmpty(token)) {
            url = CacheLoginData.getAttribute(QR_REDIRECT_URL, token);
            // The cached entry is removed after a hit, so each token can redirect only once.
            if (StringUtils.isNotEmpty(url)) {
                CacheLoginData.remove(QR_REDIRECT_URL, token);
            }
        }
        // Also runs when no token or cached url exists. If the result is empty, the user is sent
        // to the home page.
        url = URLUtils.checkRedirectUrl(request, url);
        if (StringUtils.isEmpty(url)) {
            url = RevProxyUtil.getURLContextPath(request) + "index.html";
        }
        response.sendRedirect(url);
    }
}
