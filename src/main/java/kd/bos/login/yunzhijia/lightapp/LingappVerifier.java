/*
 * Runs the configured verifier classes for a light-app request and turns the first failure or any
 * error into a browser alert. It resolves the data center, loads the user's ERP information by
 * open id, fills one parameter map keyed by VerifyEnum, then hands that map, the raw request
 * parameters and the account to each verifier in turn.
 */
package kd.bos.login.yunzhijia.lightapp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.verfiy.BaseVerifier;
import kd.bos.login.verfiy.VerifyEnum;
import kd.bos.login.verfiy.VerifyResult;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 应用（appNumber）访问校验：依次执行系统属性 login_verfiers 中配置的校验器（逗号分隔的类名），
 * 参数与轻应用登录时相同。
 */
public class LingappVerifier {
    private static Log logger = LogFactory.getLog(LingappVerifier.class);
    private static final String LOGIN_VERIFY = "login_verfiers";

    private LingappVerifier() {
    }

    /**
     * @return true 表示校验不通过，已向浏览器输出提示，调用方应停止处理；未配置校验器时返回 false
     */
    public static boolean verifyAll(HttpServletRequest request, HttpServletResponse response, String yzjAppId,
            String yzjAppTicket, String accountId, String sandboxId, String userOpenId) {
        // Read on every call, so a changed property applies to the next request.
        String allVerifiers = System.getProperty(LOGIN_VERIFY);
        if (StringUtils.isBlank(allVerifiers)) {
            return false;
        }
        String errorMessage = null;
        try {
            Account account = AccountUtils.getCorrectAccount(accountId, RevProxyUtil.getTenantCode(request));
            // Without an open id every user-based parameter ends up null; only APP_ID can then
            // carry a value.
            Map<String, String> user = StringUtils.isBlank(userOpenId) ? Collections.emptyMap()
                    : LoginUserService.getErpUserInfo(account, userOpenId,
                            LoginLangUtils.getLoginLanguage(request).name());
            Map<Object, String> systemParameters = new HashMap<>(16);
            for (VerifyEnum key : VerifyEnum.values()) {
                systemParameters.put(key, key == VerifyEnum.APP_ID ? request.getParameter(key.getKey())
                        : user == null ? null : user.get(key.getKey()));
            }
            // Names are trimmed and a fresh instance is created on each call, so no verifier
            // instance is reused between requests.
            for (String name : allVerifiers.split(",")) {
                // A class that cannot be loaded, is not a BaseVerifier or lacks a public
                // no-argument constructor throws here and ends in the generic system error below.
                BaseVerifier verifier = (BaseVerifier) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
                VerifyResult result = verifier.verify(systemParameters, request.getParameterMap(), account);
                // A null result counts as a failure with an empty message, and break skips the
                // remaining verifiers.
                if (result == null || !result.isSucceed()) {
                    errorMessage = result == null ? "" : result.getErrorMessage();
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("light app verify failed, yzjAppId=" + yzjAppId + ", sandboxId=" + sandboxId, e);
            errorMessage = ResManager.loadKDString("系统错误，请联系系统管理员。", "LingappVerifier_0", "bos-login",
                    new Object[0]);
        }
        if (errorMessage == null) {
            return false;
        }
        try {
            // If writing the alert fails the error is only logged, and the method still returns
            // true so the caller stops.
            HttpUtils.webAlert(response, errorMessage);
        } catch (Exception e) {
            logger.error(e);
        }
        return true;
    }
}
