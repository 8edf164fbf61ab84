/*
 * Implements WeLink single sign-on as a ThirdAppAuthtication. isNeedHandle claims requests whose
 * apptype is welink and that carry a code. appAuthtication resolves the API host and gets a cached
 * or fresh access token for the client_id. It then exchanges the code for a userId, reads that
 * user's contact detail, and returns an AppAuthResult that identifies the user by mobile number or
 * email. Every call goes through post and is judged by isOk. Failures end as an unsuccessful
 * result with a message rather than an exception, and KDExceptions are also written to the
 * third-app log.
 */
package kd.bos.login.thirdauth.app.welink;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.emun.ThirdAppTypeEnum;
import kd.bos.login.service.ThirdAppService;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.log.ThirdAppLogInfo;
import kd.bos.login.utils.log.ThirdAppLogUtils;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * WeLink 应用免登：请求带 apptype=welink、免登 code 和应用的 client_id。应用密钥按 client_id 取
 * 第三方应用配置（集成类型 4）；接口地址取通用参数 welink_host，未配置时取同名系统属性（可按租户配置）。
 * 用户按手机号识别，没有手机号时按邮箱。
 */
public class WeLinkAuthtication extends ThirdAppAuthtication {

    private static Log logger = LogFactory.getLog(WeLinkAuthtication.class);

    private static final String BOS_LOGIN = "bos-login";
    private static final String WELINK_HOST = "welink_host";
    /**
     * Cache type name. Entries inside it are keyed by clientId, so each WeLink app keeps its own
     * token.
     */
    private static final String TOKEN_CACHE = "welinkAccessToken";
    private static final String AUTH_HEADER = "x-wlk-Authorization";
    /**
     * Used both to look up the app secret and to tag third-app log entries.
     */
    private static final long WELINK_TYPE = 4L;
    /**
     * Subtracted from expires_in before caching, so a reply of 7200 is cached with lifetime 6900.
     */
    private static final int EXPIRE_MARGIN = 300;

    @Override
    public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
        // The match ignores case. A missing apptype compares as null and returns false.
        String appType = request.getParameter("apptype");
        return ThirdAppTypeEnum.WELINK.getType().equalsIgnoreCase(appType)
                && StringUtils.isNotEmpty(request.getParameter("code"));
    }

    @Override
    public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {
        AppAuthResult result = new AppAuthResult();
        // The result starts as failed, and every early return below leaves it that way.
        result.setSucceed(false);
        String code = request.getParameter("code");
        // Repeated here so that a direct call that skipped isNeedHandle still gets a plain error
        // result.
        if (StringUtils.isEmpty(code)) {
            result.setErrorMessage("code is null");
            return result;
        }
        // Read outside the try so the catch can record it as the log's agentid.
        String clientId = request.getParameter("client_id");
        try {
            if (StringUtils.isEmpty(clientId)) {
                throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString(
                        "应用免登URL缺少client_id参数，请前往WeLink管理后台修改应用首页地址。", "WeLinkAuthtication_0",
                        BOS_LOGIN, new Object[0]));
            }
            // The host is resolved first because both the token request and the user calls are
            // built from it.
            String host = getHost(currentCenter);
            String accessToken = getAccessToken(host, clientId);
            // One body map is reused for both calls and cleared before the second.
            Map<String, Object> body = new HashMap<>(2);
            body.put("code", code);
            JSONObject userIdResult = post(host + "api/auth/v2/userid", accessToken, body);
            // A missing userId returns without throwing, so this case is logged but never written
            // to the third-app log.
            String userId = isOk(userIdResult) ? userIdResult.getString("userId") : null;
            if (StringUtils.isEmpty(userId)) {
                logger.info("welink：userId is null ! " + detail(userIdResult));
                result.setErrorMessage("userId is null !");
                return result;
            }
            body.clear();
            body.put("userId", userId);
            JSONObject user = post(host + "contact/v3/user/detail", accessToken, body);
            if (!isOk(user)) {
                throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString(
                        "获取WeLink用户信息失败，详情：%s。", "WeLinkAuthtication_1", BOS_LOGIN, new Object[0]),
                        detail(user)));
            }
            String mobile = user.getString("mobileNumber");
            String email = user.getString("userEmail");
            // A non-blank mobile number takes priority, and email is used only when the mobile
            // number is blank.
            if (StringUtils.isNotBlank(mobile)) {
                result.setUserType(UserType.MOBILE_PHONE);
                result.setUserFlag(getMobile(mobile));
            } else if (StringUtils.isNotBlank(email)) {
                result.setUserType(UserType.EMAIL);
                result.setUserFlag(email.trim());
            } else {
                throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString(
                        "获取用户手机或邮箱信息失败，请检查WeLink通讯录是否绑定手机号或邮箱。", "WeLinkAuthtication_2",
                        BOS_LOGIN, new Object[0]));
            }
            result.setSucceed(true);
            // The apptype is copied from the request exactly as sent, including its case.
            result.setAppType(request.getParameter("apptype"));
        } catch (KDException kde) {
            ThirdAppLogInfo thirdAppLogInfo = ThirdAppLogUtils.wrapThirdAppLogInfo(kde, request, false);
            // 4 为 WeLink 的集成类型
            thirdAppLogInfo.setThirdType(WELINK_TYPE);
            thirdAppLogInfo.setCorpid("");
            thirdAppLogInfo.setAgentid(clientId);
            ThirdAppLogUtils.addLog(thirdAppLogInfo);
            result.setErrorMessage(kde.getMessage());
        } catch (Exception e) {
            logger.info("appAuthtication error", e);
            result.setErrorMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 同一应用的 access token 在有效期内复用。
     */
    private String getAccessToken(String host, String clientId) throws IOException {
        // A cached token is returned without reading the secret, so a changed secret takes effect
        // only after the entry expires.
        String cached = CacheLoginData.getAttribute(TOKEN_CACHE, clientId);
        if (StringUtils.isNotBlank(cached)) {
            return cached;
        }
        String secret = getClientSecret(clientId);
        if (StringUtils.isBlank(secret)) {
            throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString(
                    "应用秘钥为空，请检查配置。", "WeLinkAuthtication_3", BOS_LOGIN, new Object[0]));
        }
        Map<String, Object> body = new HashMap<>(4);
        body.put("client_id", clientId);
        body.put("client_secret", secret);
        // The token request passes a null access token, so post sends it without the
        // x-wlk-Authorization header.
        JSONObject result = post(host + "api/auth/v2/tickets", null, body);
        String token = isOk(result) ? result.getString("access_token") : null;
        if (StringUtils.isBlank(token)) {
            throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString(
                    "获取token失败，详情：%s。", "WeLinkAuthtication_4", BOS_LOGIN, new Object[0]), detail(result)));
        }
        int expire = result.getIntValue("expires_in");
        // A missing expires_in reads as 0, so it, like any value of 300 or less, is not cached.
        // Such tokens are fetched again on every login.
        if (expire > EXPIRE_MARGIN) {
            CacheLoginData.setAttribute(TOKEN_CACHE, clientId, token, expire - EXPIRE_MARGIN);
        }
        return token;
    }

    private String getClientSecret(String clientId) {
        DynamicObject[] configs = ThirdAppService.getThirdappsConfigByCorpid(clientId, WELINK_TYPE);
        // Only the first config row for the client id is used. A null corpsecret returns null,
        // which getAccessToken reports as an empty secret.
        if (configs != null && configs.length > 0 && configs[0].get("corpsecret") != null) {
            return String.valueOf((Object) configs[0].get("corpsecret")).trim();
        }
        return null;
    }

    private String getHost(Account currentCenter) {
        // The common parameter takes precedence, and the tenant system property is read only when
        // it is blank.
        String host = ParametersUtils.getCommonParameters(currentCenter, WELINK_HOST);
        if (StringUtils.isBlank(host)) {
            host = SystemPropertyUtils.getProptyByTenant(WELINK_HOST, currentCenter.getTenantId());
        }
        if (StringUtils.isBlank(host)) {
            throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString(
                    "WeLink接口地址未配置，请检查参数welink_host。", "WeLinkAuthtication_5", BOS_LOGIN, new Object[0]));
        }
        host = host.trim();
        // A trailing slash is ensured so that relative paths such as api/auth/v2/userid can be
        // appended directly.
        return host.endsWith("/") ? host : host + "/";
    }

    private JSONObject post(String url, String accessToken, Map<String, Object> body) throws IOException {
        Map<String, String> header = new HashMap<>(4);
        header.put("Content-Type", "application/json; charset=utf-8");
        if (accessToken != null) {
            header.put(AUTH_HEADER, accessToken);
        }
        String data = HttpClientUtils.postjson(url, header, JSON.toJSONString(body));
        // A blank reply becomes null, which isOk rejects and detail reports as "empty response".
        // Text that is not JSON makes parseObject throw, and the generic catch in appAuthtication
        // handles it.
        return StringUtils.isBlank(data) ? null : JSON.parseObject(data);
    }

    /**
     * 认证接口以 "200" 表示成功，通讯录接口以 "0" 表示成功。
     */
    private boolean isOk(JSONObject result) {
        // String.valueOf normalizes the code, so numeric 200 and the string "200" both pass. A
        // missing code becomes "null" and fails. Either success code is accepted from either
        // endpoint.
        String code = result == null ? null : String.valueOf(result.get("code"));
        return "0".equals(code) || "200".equals(code);
    }

    private String detail(JSONObject result) {
        return result == null ? "empty response" : "code=" + result.get("code") + ", message=" + result.get("message");
    }

    /**
     * WeLink 手机号形如 "+86-13800000000"，中国大陆号码去掉区号；其他区号保留为 "852-12345678" 的形式。
     */
    private String getMobile(String mobile) {
        // A value without a dash is returned only trimmed and stripped of a leading "+". For
        // example, "13800000000" stays the same, and "-123" keeps its dash because dash must be
        // above 0.
        String value = mobile.trim();
        if (value.startsWith("+")) {
            value = value.substring(1);
        }
        int dash = value.indexOf('-');
        if (dash > 0 && "86".equals(value.substring(0, dash))) {
            return value.substring(dash + 1);
        }
        return value;
    }
}
