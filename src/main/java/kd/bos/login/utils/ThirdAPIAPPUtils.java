/*
 * Issues and checks tokens for third-party API apps, and parses the parts of signed and
 * Basic-authenticated requests. getAppToken matches the app code and secret against the account's
 * registered apps, counts failures toward a lock, and caches a new appToken.
 * setAccessAndAppTokenCach then ties an accessToken to that appToken. On later requests,
 * touchAppToken keeps the access token alive only while its appToken is still cached, and extends
 * both. Tokens and used nonces live in the login cache under three regions, with lifetimes in
 * seconds taken from tenant properties; the remaining methods fill the API context and split the
 * Authorization header and its Base64 access key.
 */
package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.api.ApiContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.api.APIErrorCode;
import kd.bos.login.api.APIKDException;
import kd.bos.login.api.APILoginError;
import kd.bos.login.thirdapps.AppsService;
import kd.bos.login.thirdapps.Open3rdapps;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.session.SessionDAO;

import org.apache.commons.codec.binary.Base64;

/**
 * 第三方应用（开放接口、Web 服务）登录：用应用编码与密钥换取 appToken，appToken 与由它换得的 accessToken 都存在登录缓存里，
 * 有效期为租户的令牌超时（秒）；签名请求的时间戳与随机数检查；Basic 认证头的解析。
 */
public class ThirdAPIAPPUtils {
    private static Log logger = LogFactory.getLog(ThirdAPIAPPUtils.class);
    private static final String BOS_LOGIN = "bos-login";
    /** 键为 accountId + appToken，值为应用编码 */
    private static final String APP_TOKEN = "thirdAPIAppToken";
    /** 键为 accessToken，值为 "tenantId,accountId,appToken" */
    private static final String ACCESS_APP_TOKEN = "thirdAPIAccessAppToken";
    /**
     * Cache region for used signature nonces; keys are the account id followed by the nonce, and
     * values are the request timestamp.
     */
    private static final String SIGNATURE_NONCE = "thirdAPISignatureNonce";
    private static final String AUTHORIZATION = "Authorization";
    /**
     * The trailing space is part of the prefix, so a header must read "Basic " followed by the
     * key, and the substring after the prefix starts exactly at the key.
     */
    private static final String BASIC = "Basic ";

    /** 校验应用编码与密钥（连续错 3 次锁定一段时间，见 StrategeUtils），通过后发放新的 appToken。 */
    public static String getAppToken(Account account, String lang, String appId, String appSecret) {
        String accountId = account.getAccountId();
        // The lock state is read before the result is reported, and the secret is checked even
        // while locked, so the error code can tell a locked caller whether the pair it sent was
        // right.
        boolean isLock = StrategeUtils.checkAPPIdAndSecretErrorTimesIsLock(accountId, appId);
        // findApp is reached only with a non-empty appId, which it needs because it calls
        // appId.equals.
        boolean isValid = StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(appSecret) && findApp(account, appId, appSecret) != null;
        if (isLock) {
            throw new APIKDException(isValid ? APIErrorCode.LOCK_APPID_BUT_VALID_PASS : APIErrorCode.LOCK_APPID,
                    String.format(ResManager.loadKDString("第三方应用ID或应用密钥的访问错误已连续3次，请在%s秒后重试。", "ThirdAPIAPPUtils_2", BOS_LOGIN, new Object[0]),
                            LoginUtils.thirdAppIdLockTime()));
        }
        if (!isValid) {
            // Only failed attempts count toward the lock.
            StrategeUtils.setCheckAPPIdAndSecretErrorTimesLogic(accountId, appId);
            throw new APIKDException(APIErrorCode.ERROR_APPID_OR_APPSECURET,
                    ResManager.loadKDString("第三方应用ID或应用密钥不正确。", "ThirdAPIAPPUtils_0", BOS_LOGIN, new Object[0]));
        }
        // A correct pair that gets through while unlocked resets the failure count.
        StrategeUtils.clearCheckAPPIdAndSecretErrorTimesLogic(accountId, appId);
        // A random UUID with its dashes removed gives a 32-character hex token.
        String appToken = UUID.randomUUID().toString().replace("-", "");
        // The key puts the account id in front, so a token only resolves under the account it was
        // issued for; the value is the app code, and it expires after the tenant's token timeout.
        CacheLoginData.setAttribute(APP_TOKEN, accountId + appToken, appId, getTokenTimeout(account.getTenantId()));
        return appToken;
    }

    /**
     * A token counts as valid exactly when it still maps to a non-empty app code in the cache.
     */
    public static boolean checkAppTokenValidation(Account account, String lang, String appToken) {
        return StringUtils.isNotEmpty(getAppIdByAppToken(account, appToken));
    }

    /** appToken 已过期或不属于该账套时为 null。 */
    public static String getAppIdByAppToken(Account account, String appToken) {
        return StringUtils.isEmpty(appToken) ? null : CacheLoginData.getAttribute(APP_TOKEN, account.getAccountId() + appToken);
    }

    /** 令牌与接口会话的有效期（秒），租户属性 bos.svc.login.api.tokenTimeout，默认 2 小时。 */
    public static int getTokenTimeout(String tenantId) {
        return SystemPropertyUtils.getInteger(tenantId, "bos.svc.login.api.tokenTimeout", 7200);
    }

    public static void setAccessAndAppTokenCach(Account account, String accessToken, String appToken) {
        // Nothing is cached when either token is empty, and touchAppToken then treats that access
        // token like an ordinary session token.
        if (StringUtils.isNotEmpty(accessToken) && StringUtils.isNotEmpty(appToken)) {
            // The value "tenantId,accountId,appToken" lets touchAppToken rebuild the appToken
            // cache key and look up the tenant's timeout without an Account.
            CacheLoginData.setAttribute(ACCESS_APP_TOKEN, accessToken, account.getTenantId() + "," + account.getAccountId() + "," + appToken,
                    getTokenTimeout(account.getTenantId()));
        }
    }

    /**
     * 由 appToken 换得的 accessToken 只在 appToken 有效时可用，可用时两者的有效期一并顺延。
     * 不是由 appToken 换得的令牌（普通会话）总是可用。
     */
    public static boolean touchAppToken(SessionDAO sessionDAO, Map<String, String> sessionInfo, String accessToken) {
        String mapping = StringUtils.isEmpty(accessToken) ? null : CacheLoginData.getAttribute(ACCESS_APP_TOKEN, accessToken);
        // No mapping means the access token was not tied to an appToken here, or its mapping has
        // expired, and the call passes.
        if (StringUtils.isEmpty(mapping)) {
            return true;
        }
        String[] parts = mapping.split(",");
        // parts[1] + parts[2] rebuilds the key getAppToken used; for example, mapping "t1,a1,abc"
        // gives key "a1abc".
        String appId = CacheLoginData.getAttribute(APP_TOKEN, parts[1] + parts[2]);
        if (StringUtils.isEmpty(appId)) {
            // The appToken has expired, so the stale access-token mapping is dropped and this call
            // is rejected.
            CacheLoginData.remove(ACCESS_APP_TOKEN, accessToken);
            return false;
        }
        int timeout = getTokenTimeout(parts[0]);
        // Both entries are written again with a fresh lifetime, so each successful touch pushes
        // the expiry of both out by the full timeout.
        CacheLoginData.setAttribute(APP_TOKEN, parts[1] + parts[2], appId, timeout);
        CacheLoginData.setAttribute(ACCESS_APP_TOKEN, accessToken, mapping, timeout);
        return true;
    }

    /** 把应用编码（及其内码）放进接口上下文。 */
    public static void createApiContext(String appId, Account account) {
        ApiContext context = ApiContext.create();
        // The app code is set even when no registered app matches, in which case the internal id
        // stays unset; if several apps share the code, the last one's id wins.
        context.setAppNum(appId);
        for (Open3rdapps app : AppsService.getAll3rdApps(account)) {
            if (StringUtils.isNotEmpty(appId) && appId.equals(app.getNumber())) {
                context.setAppId(String.valueOf(app.getId()));
            }
        }
        ApiContext.set(context);
    }

    public static void createBasicAuthApiContext(AuthResult authResult) {
        ApiContext context = ApiContext.create();
        context.setAppNum(authResult.getThirdAppNumber());
        // Both values come straight from the Basic-auth result, with no lookup in the registered
        // apps.
        context.setAppId(authResult.getThirdId());
        ApiContext.set(context);
    }

    /**
     * 签名请求的时间戳（毫秒）须在当前时间前后 bos.svc.login.api.signTimeout 秒（默认 300）之内，
     * 签名随机数在此期间不得重复使用。
     */
    public static void checkDateTimeAndSigature(String dateTime, String signatureNonce, String tenantId, String accountId) {
        // window is in seconds; the default 300 accepts a timestamp up to 300000 ms before or
        // after the server clock.
        int window = SystemPropertyUtils.getInteger(tenantId, "bos.svc.login.api.signTimeout", 300);
        // The numeric check runs first and || stops there, so parseLong only sees strings that
        // check accepts.
        if (!kd.bos.util.StringUtils.isNumericString(dateTime)
                || Math.abs(System.currentTimeMillis() - Long.parseLong(dateTime)) > window * 1000L) {
            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {
                    ResManager.loadKDString("时间戳无效或已过期。", "ThirdAPIAPPUtils_4", BOS_LOGIN, new Object[0])});
        }
        // Nonces are scoped per account, so the same nonce under another account does not count as
        // reused.
        if (StringUtils.isEmpty(signatureNonce) || StringUtils.isNotEmpty(CacheLoginData.getAttribute(SIGNATURE_NONCE, accountId + signatureNonce))) {
            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {
                    ResManager.loadKDString("签名随机数为空或已被使用。", "ThirdAPIAPPUtils_5", BOS_LOGIN, new Object[0])});
        }
        // The nonce is kept for twice the window, because a timestamp up to window seconds ahead
        // stays acceptable for up to 2 × window seconds; with 300 that is 600 seconds.
        CacheLoginData.setAttribute(SIGNATURE_NONCE, accountId + signatureNonce, dateTime, window * 2);
    }

    public static boolean isBase64(String value) {
        // Blank text is rejected first, because the library's alphabet check on its own accepts
        // it.
        return StringUtils.isNotBlank(value) && Base64.isBase64(value);
    }

    /** Authorization 头 "Basic &lt;accessKey&gt;[, 名=值...]" 中的 accessKey；没有 Basic 认证时为 null。 */
    public static String getSignByRequest(HttpServletRequest request) {
        String header = request.getHeader(AUTHORIZATION);
        if (header == null || !header.startsWith(BASIC)) {
            return null;
        }
        // Only the text before the first comma is the key; for example, "Basic abc, OpenApiAuth=2"
        // yields "abc".
        return header.substring(BASIC.length()).split(",")[0].trim();
    }

    /** Authorization 头中逗号后的参数（如 OpenApiAuth=2），没有时取同名请求头。 */
    public static String getBasicAuthParamsByRequest(HttpServletRequest request, String name) {
        String header = request.getHeader(AUTHORIZATION);
        if (header != null) {
            for (String part : header.split(",")) {
                // The limit of 2 keeps any "=" inside the value, and parts with no "=", such as
                // "Basic abc", are skipped.
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equals(name)) {
                    return pair[1].trim();
                }
            }
        }
        // Falls back to a separate header of that name, which is null when the request does not
        // have it.
        return request.getHeader(name);
    }

    /** accessKey 为 Base64("accountId:signCode")。 */
    public static Map<String, String> getAccountIdAndSignCode(String accessKey) {
        String decoded = new String(Base64.decodeBase64(accessKey), StandardCharsets.UTF_8);
        // The text is split at the first colon, so the sign code may itself contain colons:
        // "1234:ab:cd" gives accountId "1234" and signCode "ab:cd". With no colon, the account id
        // is empty and the whole text becomes the sign code.
        int index = decoded.indexOf(':');
        Map<String, String> result = new HashMap<>(4);
        result.put("accountId", index < 0 ? "" : decoded.substring(0, index));
        result.put("signCode", index < 0 ? decoded : decoded.substring(index + 1));
        return result;
    }

    private static Open3rdapps findApp(Account account, String appId, String appSecret) {
        for (Open3rdapps app : AppsService.getAll3rdApps(account)) {
            // The secret goes through LoginUtils.checkPassword against the app's stored password,
            // and the first app that matches both code and secret is returned.
            if (appId.equals(app.getNumber()) && LoginUtils.checkPassword(appSecret, app.getSyspwd())) {
                return app;
            }
        }
        // Reached when no app matches; only the app code is logged, not the secret.
        logger.info("third app id or secret is wrong: " + appId);
        return null;
    }
}
