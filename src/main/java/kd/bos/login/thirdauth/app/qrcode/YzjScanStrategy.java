/*
 * Handles the browser or phone request that follows a Yunzhijia QR scan. handleCallback rejects a
 * missing ticket, then branches on mid. With mid, the ticket is cached under a key derived from
 * token, and the login page finishes the login later. Without mid, the account is resolved from
 * the request and the ticket is turned into an app context. The user is then found by that
 * context's openid, and ScanStrategyContext creates the session and redirects. A KDException
 * thrown on either path is caught, logged and written back as the response text.
 */
package kd.bos.login.thirdauth.app.qrcode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.emun.AccountType;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

/**
 * 云之家扫码登录回调，ticket 为云之家带回的票据：
 * <ul>
 * <li>浏览器被云之家跳回（getQRURL 给出的地址，带 token）：按 ticket 取用户 openid，建立网页会话后跳转；</li>
 * <li>私有云二维码（getQRCode 生成，带 mid）由手机打开：把 ticket 按 token 缓存，由登录页轮询完成登录。</li>
 * </ul>
 */
public class YzjScanStrategy implements ScanStrategy {

    private static Log logger = LogFactory.getLog(YzjScanStrategy.class);

    private static final String BOS_LOGIN = "bos-login";

    @Override
    public void handleCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // token matters only on the mid path, where it becomes the cache key that the polling
        // login page reads back.
        String ticket = request.getParameter("ticket");
        String token = request.getParameter("token");
        try {
            if (StringUtils.isEmpty(ticket)) {
                throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString(
                        "云之家扫码登录失败，缺少票据。", "YzjScanStrategy_0", BOS_LOGIN, new Object[0]));
            }
            // Any non-empty mid selects the polling path and returns before the account and user
            // lookups, so the phone request never creates a web session itself.
            if (StringUtils.isNotEmpty(request.getParameter("mid"))) {
                cacheTicketForPoll(request, response, token, ticket);
                return;
            }
            Account account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
            // isPublicCloud is false only when the account's source types grant the
            // YzjPrivateCloud privilege. It tells getContextByTicket which kind of deployment the
            // ticket belongs to.
            boolean isPublicCloud = !LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(),
                    account.getAllSourceTypes());
            YunzhijiaAppContext context = YunzhijiaTicketService.getContextByTicket(ticket, isPublicCloud);
            // 票据须属于本数据中心绑定的云之家工作圈
            if (context == null || StringUtils.isEmpty(context.getOpenid())
                    || (StringUtils.isNotEmpty(account.getEid()) && !account.getEid().equals(context.getEid()))) {
                throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString(
                        "登录失败，请联系管理员。", "LoginAction_18", BOS_LOGIN, new Object[0]));
            }
            // Looking up by openid returns an empty map rather than null when nothing matches, and
            // it ignores the enabled flag. So the success check below is what reports an unsynced
            // user.
            Map<String, String> userInfo = LoginUserService.getErpUserInfo(account, context.getOpenid(),
                    LoginLangUtils.getLoginLanguage(request).name());
            if (userInfo == null || !"1".equalsIgnoreCase(userInfo.get("success"))) {
                throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString(
                        "账号未同步，请联系管理员进行账号同步。", "LoginAction_17", BOS_LOGIN, new Object[0]));
            }
            ScanStrategyContext.loginAndRedirect(request, response, account, userInfo);
        } catch (KDException e) {
            // Only KDException is caught. An IOException from writing the response, or any other
            // runtime exception, leaves this method.
            logger.info("yzj scan login failed: " + e.getMessage());
            ActionUtil.writeResponseResult(response, e.getMessage());
        }
    }

    /**
     * This runs inside handleCallback's try, so its KDException for a missing token is caught
     * there and written out like any other failure.
     */
    private void cacheTicketForPoll(HttpServletRequest request, HttpServletResponse response, String token,
            String ticket) throws IOException {
        if (StringUtils.isEmpty(token)) {
            throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString(
                    "二维码已失效，请刷新后重新扫码。", "YzjScanStrategy_1", BOS_LOGIN, new Object[0]));
        }
        Map<String, String> mpQR = new HashMap<>(4);
        mpQR.put("ticket", ticket);
        // The cache entry holds the ticket together with the index.html address, built from the
        // request's proxy-aware context path.
        mpQR.put("URL", RevProxyUtil.getURLContextPath(request) + "index.html");
        // getType4YzjQR derives the key from token, so the poller must present the same token to
        // find this entry.
        CacheLoginData.setAttributes(CacheLoginData.getType4YzjQR(token), mpQR);
        ActionUtil.writeResponseResult(response, ResManager.loadKDString("扫码成功，请在电脑上继续登录。",
                "YzjScanStrategy_2", BOS_LOGIN, new Object[0]));
    }
}
