/*
 * Exchanges Yunzhijia tickets for the user's eid and openid and builds the scan-login address.
 * Both ticket paths end in acquireContext, which first posts the app id and secret to get an
 * access token, then posts the ticket with that token to get the user context. The light-app path
 * looks up the secret by app id, the scan path uses the scan app's id and secret, and every
 * setting is a system property read on each call.
 */
package kd.bos.login.yunzhijia.lightapp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 云之家公有云轻应用、扫码登录的 ticket 处理（私有云轻应用见 YunzhijiaPcdTicketService）。
 * </p>
 * Settings (system properties): YunZhiJiaAppHost public-cloud server, YunZhiJiaPrvHost private-cloud
 * server for scan login, YZJAppID / YZJAppSecret the scan-login app, AppSecrest.{appId} a light
 * app's secret. A ticket is exchanged for the user context through the gateway: access token by
 * app id and secret, then the ticket's user context.
 */
public class YunzhijiaTicketService {

    private static Log logger = LogFactory.getLog(YunzhijiaTicketService.class);
    private static final String BOS_LOGIN = "bos-login";
    private static final String PUBLIC_HOST = "YunZhiJiaAppHost";
    private static final String PRIVATE_HOST = "YunZhiJiaPrvHost";
    private static final String QR_APP_ID = "YZJAppID";
    private static final String QR_APP_SECRET = "YZJAppSecret";
    private static final String APP_SECRET_PREFIX = "AppSecrest.";
    private static final String API_GET_TOKEN = "/gateway/oauth2/token/getAccessToken";
    private static final String API_GET_CONTEXT = "/gateway/ticket/user/acquirecontext";
    private static final String API_QR_CONNECT = "/gateway/oauth2/qrconnect";

    private YunzhijiaTicketService() {
    }

    /**
     * 公有云轻应用：按应用 appId 取 ticket 对应的用户；ticket 或 appId 为空、服务端无应答时返回 null。
     */
    public static YunzhijiaAppContext getContextByTicket(String ticket, String appId) {
        // Blank input returns null before any property or network access.
        if (StringUtils.isBlank(ticket) || StringUtils.isBlank(appId)) {
            return null;
        }
        // App id abc is read from the property AppSecrest.abc; the trimmed app id is used both for
        // this lookup and in the request.
        String secret = System.getProperty(APP_SECRET_PREFIX + appId.trim());
        // When the light app is also the scan-login app and has no secret of its own, the scan
        // app's secret is used.
        if (StringUtils.isBlank(secret) && appId.trim().equals(System.getProperty(QR_APP_ID))) {
            secret = System.getProperty(QR_APP_SECRET);
        }
        // Always the public host; the private host is reached only through the scan-login
        // overload.
        return acquireContext(System.getProperty(PUBLIC_HOST), appId.trim(), secret, ticket);
    }

    /**
     * 扫码登录：用扫码应用（YZJAppID）取 ticket 对应的用户。
     */
    public static YunzhijiaAppContext getContextByTicket(String ticket, boolean isPublicCloud) {
        if (StringUtils.isBlank(ticket)) {
            return null;
        }
        return acquireContext(getHost(isPublicCloud), System.getProperty(QR_APP_ID),
                System.getProperty(QR_APP_SECRET), ticket);
    }

    /**
     * 公有云扫码登录地址，调用方再拼接 state、redirect_uri 等参数。
     */
    public static String getQRCodeURL(String tenantId) {
        return getQRCodeURL(tenantId, true);
    }

    public static String getQRCodeURL(String tenantId, boolean isPublicCloud) {
        String appId = System.getProperty(QR_APP_ID);
        String host = getHost(isPublicCloud);
        // Checked before the address is built; the tenant id appears only in the error text.
        if (StringUtils.isBlank(appId) || StringUtils.isBlank(host)) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{String.format(ResManager.loadKDString(
                    "云之家扫码登录未配置，租户ID=%s。", "YunzhijiaTicketService_0", BOS_LOGIN, new Object[0]), tenantId)});
        }
        // With host h/ the result starts h/gateway/oauth2/qrconnect?appid=, since trimSlash drops
        // the trailing slash and the path brings its own leading one.
        return trimSlash(host) + API_QR_CONNECT + "?appid=" + encode(appId) + "&response_type=ticket";
    }

    private static String getHost(boolean isPublicCloud) {
        return System.getProperty(isPublicCloud ? PUBLIC_HOST : PRIVATE_HOST);
    }

    private static YunzhijiaAppContext acquireContext(String host, String appId, String secret, String ticket) {
        // A missing host or secret fails before any request is sent, with the app id in the
        // message.
        if (StringUtils.isBlank(host) || StringUtils.isBlank(secret)) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{String.format(ResManager.loadKDString(
                    "获取应用密钥失败，应用ID=%s。", "YunzhijiaPcdTicketService_0", BOS_LOGIN, new Object[0]), appId)});
        }
        String baseUrl = trimSlash(host);
        try {
            Map<String, Object> body = new HashMap<>(8);
            body.put("appId", appId);
            body.put("secret", secret);
            body.put("timestamp", System.currentTimeMillis());
            body.put("scope", "app");
            JSONObject token = getData(HttpClientUtils.postAppJson(baseUrl + API_GET_TOKEN, null, body));
            if (token == null || StringUtils.isBlank(token.getString("accessToken"))) {
                // The secret itself is masked with asterisks in the error text.
                throw new KDException(LoginErrorCode.loginBizException, new Object[]{String.format(ResManager.loadKDString(
                        "获取Accesstoken失败，应用ID：%1$s，应用密钥：%2$s。", "YunzhijiaPcdTicketService_1", BOS_LOGIN,
                        new Object[0]), appId, "******")});
            }
            body = new HashMap<>(4);
            body.put("appid", appId);
            body.put("ticket", ticket);
            body.put("disposable", true);
            // The access token travels URL-encoded in the query string, while the ticket goes in
            // the JSON body.
            JSONObject user = getData(HttpClientUtils.postAppJson(baseUrl + API_GET_CONTEXT + "?accessToken="
                    + encode(token.getString("accessToken")), null, body));
            // An answer without data yields null, as the public methods state; a data object
            // lacking eid or openid still yields a context with null fields.
            if (user == null) {
                return null;
            }
            YunzhijiaAppContext ctx = new YunzhijiaAppContext();
            ctx.setEid(user.getString("eid"));
            ctx.setOpenid(user.getString("openid"));
            return ctx;
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            logger.error("yunzhijia ticket exchange failed, appid=" + appId, e);
            throw new KDException(e, LoginErrorCode.loginBizException, new Object[]{String.format(ResManager.loadKDString(
                    "云之家轻应用登录失败，appid=%s", "YunzhijiaTicketService_1", BOS_LOGIN, new Object[0]), appId)});
        }
    }

    /**
     * The "data" object of a gateway answer; null for an empty answer or one without data.
     */
    private static JSONObject getData(String response) {
        if (StringUtils.isBlank(response)) {
            return null;
        }
        // A response that is not JSON makes parseObject throw, which acquireContext turns into the
        // generic failure.
        JSONObject json = JSON.parseObject(response);
        return json == null ? null : json.getJSONObject("data");
    }

    private static String trimSlash(String host) {
        String trimmed = host.trim();
        // Only one trailing slash is removed, so h// becomes h/.
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    private static String encode(String value) {
        try {
            // UTF-8 support is required of every Java platform, so the wrapped exception is not
            // expected in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
