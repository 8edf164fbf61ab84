/*
 * Handles the WeCom QR-scan login callback. It checks that a code is present, resolves the data
 * center from the request and loads the corp id and agent id of the scan app. It then runs the
 * WeCom in-app sign-in through a wrapped request that supplies those values. The returned user
 * type and flag are mapped to a system user, and ScanStrategyContext.loginAndRedirect finishes
 * with the session and redirect. Any KDException along the way is logged and written to the
 * response as its message.
 */
package kd.bos.login.thirdauth.app.qrcode;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.qrcode.service.WxWorkConfigService;
import kd.bos.login.thirdauth.app.tencent.WxqyhAuthtication;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.util.StringUtils;

/**
 * 企业微信扫码登录回调：企业微信带 code 跳回 auth/updateLoginStatus.do。用扫码登录应用的企业 ID
 * 和应用 ID 按企业微信免登的同一流程（WxqyhAuthtication）识别用户，再建立网页会话。
 */
public class WxWorkStrategy implements ScanStrategy {

    private static Log logger = LogFactory.getLog(WxWorkStrategy.class);

    private static final String BOS_LOGIN = "bos-login";

    @Override
    public void handleCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // Checked before any account or config lookup, so a callback without a code fails
            // early with its own message.
            if (StringUtils.isEmpty(request.getParameter("code"))) {
                throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString(
                        "企业微信扫码登录失败，缺少授权码。", "WxWorkStrategy_0", BOS_LOGIN, new Object[0]));
            }
            // No data center id is passed in, so the factory works only from the request.
            Account account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
            Map<String, String> config = WxWorkConfigService.getWorkWxConfig(account);
            if (config == null) {
                throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString(
                        "请检查企业微信扫码登录配置。", "LoginAction_52", BOS_LOGIN, new Object[0]));
            }
            // The wrapper makes this scan callback look like an in-app sign-in request, so the
            // same plugin checks the code.
            AppAuthResult result = new WxqyhAuthtication().appAuthtication(new ScanRequest(request, config), account);
            if (!result.isSucceed()) {
                String msg = result.getErrorMessage();
                // The generic message is used only when the plugin left errorMessage empty.
                throw new KDException(LoginErrorCode.loginBizException, StringUtils.isNotEmpty(msg) ? msg
                        : ResManager.loadKDString("企业微信扫码登录失败。", "WxWorkStrategy_1", BOS_LOGIN, new Object[0]));
            }
            Map<String, String> userInfo = getUserInfo(request, account, result);
            // getUserInfo returns null for any user type it does not map, so that case also
            // reaches this check.
            if (!LoginUserService.isValidUserInfo(userInfo)) {
                throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString(
                        "您的账号在系统中不存在。", "LoginAction_11", BOS_LOGIN, new Object[0]));
            }
            ScanStrategyContext.loginAndRedirect(request, response, account, userInfo);
        } catch (KDException e) {
            // Only KDException is handled here. An IOException from the redirect, or any other
            // runtime error, propagates to the caller.
            logger.info("wxwork scan login failed: " + e.getMessage());
            ActionUtil.writeResponseResult(response, e.getMessage());
        }
    }

    private Map<String, String> getUserInfo(HttpServletRequest request, Account account, AppAuthResult result) {
        String lang = LoginLangUtils.getLoginLanguage(request).name();
        // Only USER_ID, MOBILE_PHONE and EMAIL are mapped; USER_NAME, WORKER_NUMBER, OPEN_ID,
        // YZJUID and UID go to default and give null.
        switch (result.getUserType()) {
            case USER_ID:
                return LoginUserService.getErpUserInfoByUserId(account, result.getUserFlag(), lang);
            case MOBILE_PHONE:
                return LoginUserService.getErpUserInfoByPhone(account, result.getUserFlag(), lang);
            case EMAIL:
                return LoginUserService.getErpUserInfoByEmail(account, result.getUserFlag(), lang);
            default:
                return null;
        }
    }

    /**
     * 扫码回调只带 code，补上企业微信免登需要的 apptype、corpid、agentid。
     */
    private static class ScanRequest extends HttpServletRequestWrapper {

        private final Map<String, String> config;

        ScanRequest(HttpServletRequest request, Map<String, String> config) {
            super(request);
            this.config = config;
        }

        @Override
        public String getParameter(String name) {
            // Only getParameter is overridden, so getParameterMap and getParameterValues still
            // show the original request. "code" and every other name read the real request. A
            // config without corpId or agentId yields null for that name.
            switch (name) {
                case "apptype":
                    // Always reports "wxqyh", whatever apptype the request itself carried, so the
                    // wxqyh plugin accepts the request.
                    return "wxqyh";
                case "corpid":
                    return config.get("corpId");
                case "agentid":
                    return config.get("agentId");
                default:
                    return super.getParameter(name);
            }
        }
    }
}
