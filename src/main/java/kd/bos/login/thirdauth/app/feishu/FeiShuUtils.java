/*
 * Calls the Feishu open API through JSON POST for three things: an app access token, a JS-SDK
 * ticket, and the user identity behind a login code. Each call gets its base URL from getApiUrl
 * and sends through post; isOk accepts a reply only when its code is 0. Tokens are cached in
 * CacheLoginData by app id and tickets by token. Each cache entry expires EXPIRE_MARGIN seconds
 * before the lifetime Feishu reports. getJsapiTicket therefore needs a token obtained first from
 * the app-token call.
 */
package kd.bos.login.thirdauth.app.feishu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.service.ThirdAppService;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 飞书开放接口：应用 access token、JS-SDK ticket、按免登 code 取用户身份。
 * 接口地址取通用参数 feishu_api_url，未配置时取系统属性 feishu_host（可按租户配置）。
 * 应用密钥按应用 ID 取第三方应用配置（集成类型 6），没有时取参数 feishu_app_secret。
 */
public class FeiShuUtils {

    private static Log logger = LogFactory.getLog(FeiShuUtils.class);

    private static final String BOS_LOGIN = "bos-login";
    private static final String API_URL = "feishu_api_url";
    private static final String FEISHU_HOST = "feishu_host";
    private static final String APP_SECRET = "feishu_app_secret";
    private static final String APP_TOKEN_CACHE = "feishuAppAccessToken";
    private static final String TICKET_CACHE = "feishuJsapiTicket";
    private static final long FEISHU_TYPE = 6L;
    // 缓存比飞书给出的有效期提前 5 分钟失效
    private static final int EXPIRE_MARGIN = 300;

    /**
     * Without an account, only the tenant system property is tried, with a null tenant id. A blank
     * result returns null instead of throwing; a found URL is trimmed and made to end with '/'.
     */
    public static String getFlyUrl(Account account) {
        String url = null;
        if (account != null) {
            url = ParametersUtils.getCommonParameters(account, API_URL);
        }
        if (StringUtils.isBlank(url)) {
            url = SystemPropertyUtils.getProptyByTenant(FEISHU_HOST, account != null ? account.getTenantId() : null);
        }
        return StringUtils.isBlank(url) ? null : withSlash(url.trim());
    }

    /**
     * Catches every Exception, logs it at info level and returns null. Callers therefore see only
     * null for any failure, including a missing app id or secret.
     */
    public static String getAppAccessToken(Map<String, Object> parameters, Account account) {
        try {
            return getAppAccessTokenWithException(parameters, account);
        } catch (Exception e) {
            logger.info("getAppAccessToken error", e);
            return null;
        }
    }

    /**
     * 应用 ID 取 flyBookAppId（请求中带来的优先），其次 feishu_app_id；同一应用的 token 在有效期内复用。
     */
    public static String getAppAccessTokenWithException(Map<String, Object> parameters, Account account)
            throws IOException {
        String appId = getString(parameters, "flyBookAppId");
        if (StringUtils.isBlank(appId)) {
            appId = getString(parameters, "feishu_app_id");
        }
        if (StringUtils.isBlank(appId)) {
            throw new KDException(new ErrorCode("FeiShuErrorMsg_4", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_4")));
        }
        // The cache key is the app id, so two apps never share a token. A hit skips both the
        // secret lookup and the HTTP call.
        String cached = CacheLoginData.getAttribute(APP_TOKEN_CACHE, appId);
        if (StringUtils.isNotBlank(cached)) {
            return cached;
        }
        String appSecret = getAppSecret(appId, parameters);
        if (StringUtils.isBlank(appSecret)) {
            throw new KDException(new ErrorCode("FeiShuErrorMsg_5", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_5")));
        }
        Map<String, Object> body = new HashMap<>(4);
        body.put("app_id", appId);
        body.put("app_secret", appSecret);
        // getApiUrl first takes feishu_api_url from the parameters, then the account's
        // configuration, and throws when neither gives a URL.
        JSONObject result = post(getApiUrl(parameters, account) + "open-apis/auth/v3/app_access_token/internal",
                null, body);
        if (!isOk(result)) {
            throw new KDException(new ErrorCode("FeiShuErrorMsg_9", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_9")),
                    detail(result));
        }
        String token = result.getString("app_access_token");
        int expire = result.getIntValue("expire");
        // The token is cached only when expire exceeds the margin. For example, expire 7200 caches
        // it for 6900 seconds. An expire of 300 or less, or a missing field (read as 0), leaves it
        // uncached, so the next call fetches it again.
        if (StringUtils.isNotBlank(token) && expire > EXPIRE_MARGIN) {
            CacheLoginData.setAttribute(APP_TOKEN_CACHE, appId, token, expire - EXPIRE_MARGIN);
        }
        return token;
    }

    /**
     * 用免登 code 换取登录用户身份；返回飞书的原始结果（code、msg、data，data 中有 mobile 等字段）。
     * 飞书返回非 0 的 code 时抛出异常，异常信息带 "code=xxx"。
     */
    public static Map<String, Object> getAuthUserInfoWithException(Map<String, Object> parameters,
            String appAccessToken, String code) throws IOException {
        Map<String, Object> body = new HashMap<>(4);
        body.put("grant_type", "authorization_code");
        body.put("code", code);
        // The account passed is null, so the URL must come from feishu_api_url in the parameters;
        // otherwise getApiUrl throws.
        JSONObject result = post(getApiUrl(parameters, null) + "open-apis/authen/v1/access_token", appAccessToken,
                body);
        // An empty HTTP body returns null instead of throwing, unlike a reply with a non-zero
        // code.
        if (result == null) {
            return null;
        }
        if (!isOk(result)) {
            throw new KDException(new ErrorCode("FeiShuErrorMsg_10", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_10")),
                    detail(result));
        }
        return result;
    }

    /**
     * JS-SDK 页面签名用的 jsapi_ticket，按 app access token 缓存。
     */
    public static String getJsapiTicket(Account account, String appAccessToken) throws IOException {
        if (StringUtils.isBlank(appAccessToken)) {
            throw new KDException(LoginErrorCode.loginBizException, "appAccessToken is null,please check the configuration.");
        }
        String cached = CacheLoginData.getAttribute(TICKET_CACHE, appAccessToken);
        if (StringUtils.isNotBlank(cached)) {
            return cached;
        }
        // The parameters passed are null, so the URL comes only from the account's configuration,
        // and a null account makes getApiUrl throw.
        JSONObject result = post(getApiUrl(null, account) + "open-apis/jssdk/ticket/get", appAccessToken,
                new HashMap<>(1));
        // A failed reply, missing data and a blank ticket all end in the same exception. It
        // carries code and msg, or "empty response" when nothing came back.
        JSONObject data = isOk(result) ? result.getJSONObject("data") : null;
        if (data == null || StringUtils.isBlank(data.getString("ticket"))) {
            throw new KDException(LoginErrorCode.loginBizException, "get feishu jsapi ticket failed: " + detail(result));
        }
        String ticket = data.getString("ticket");
        // Ticket lifetime is read from data.expire_in, not from a top-level expire field; the same
        // margin rule applies.
        int expire = data.getIntValue("expire_in");
        if (expire > EXPIRE_MARGIN) {
            // The key is the access token, so when the token is renewed the cache misses and a
            // fresh ticket is fetched.
            CacheLoginData.setAttribute(TICKET_CACHE, appAccessToken, ticket, expire - EXPIRE_MARGIN);
        }
        return ticket;
    }

    /**
     * 飞书手机号带国际区号，中国大陆号码去掉 +86 前缀，例如 "+8613800000000" 得到 "13800000000"；
     * 其他号码原样返回。
     */
    public static String getMobile(String mobile) {
        if (mobile == null) {
            return null;
        }
        String value = mobile.trim();
        // A dash right after the prefix is also dropped: "+86-13800000000" gives "13800000000",
        // while "+85212345678" is returned unchanged.
        if (value.startsWith("+86")) {
            value = value.substring(3);
            if (value.startsWith("-")) {
                value = value.substring(1);
            }
        }
        return value;
    }

    private static String getAppSecret(String appId, Map<String, Object> parameters) {
        // Only the first matching config row is read. A null, empty or whitespace-only corpsecret
        // falls back to feishu_app_secret from the parameters.
        DynamicObject[] configs = ThirdAppService.getThirdappsConfigByCorpid(appId, FEISHU_TYPE);
        if (configs != null && configs.length > 0 && configs[0].get("corpsecret") != null) {
            String secret = String.valueOf((Object) configs[0].get("corpsecret")).trim();
            if (StringUtils.isNotEmpty(secret)) {
                return secret;
            }
        }
        return getString(parameters, APP_SECRET);
    }

    private static String getApiUrl(Map<String, Object> parameters, Account account) {
        String url = getString(parameters, API_URL);
        if (StringUtils.isBlank(url) && account != null) {
            url = getFlyUrl(account);
        }
        if (StringUtils.isBlank(url)) {
            throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString(
                    "飞书接口地址未配置，请检查参数feishu_api_url。", "FeiShuUtils_0", BOS_LOGIN, new Object[0]));
        }
        return withSlash(url.trim());
    }

    private static JSONObject post(String url, String accessToken, Map<String, Object> body) throws IOException {
        Map<String, String> header = new HashMap<>(4);
        header.put("Content-Type", "application/json; charset=utf-8");
        // The token request passes null, so it sends no Authorization header; the user and ticket
        // requests send their token as a Bearer value.
        if (accessToken != null) {
            header.put("Authorization", "Bearer " + accessToken);
        }
        String data = HttpClientUtils.postjson(url, header, JSON.toJSONString(body));
        // A blank body becomes null, which each caller checks through isOk or an explicit null
        // test.
        return StringUtils.isBlank(data) ? null : JSON.parseObject(data);
    }

    private static boolean isOk(JSONObject result) {
        // The code is compared as text, so the number 0 and the string "0" both pass. A missing
        // code becomes "null" and fails.
        return result != null && "0".equals(String.valueOf(result.get("code")));
    }

    private static String detail(JSONObject result) {
        return result == null ? "empty response" : "code=" + result.get("code") + ", msg=" + result.get("msg");
    }

    private static String getString(Map<String, Object> parameters, String key) {
        Object value = parameters == null ? null : parameters.get(key);
        // Non-string values go through String.valueOf, so a numeric app id or URL is still
        // accepted.
        return value == null ? null : String.valueOf(value);
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
