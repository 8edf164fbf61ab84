/*
 * Resolves a light-app ticket into an AppContext against a privately hosted service, using one of
 * two protocols. The legacy pair of methods issues a GET for a token, then a GET for the ticket
 * context. The OAuth2 pair posts JSON for an access token, then posts the ticket for the context.
 * Both read the host and app secret from system properties keyed by tenant id and app id, and both
 * throw before any network call when the secret is blank. An empty context reply yields null, and
 * other failures are rethrown as login KDExceptions.
 */
package kd.bos.login.yzjprivate.lightapp;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 云之家轻应用服务端ticket处理
 * </p>
 *
 */
public class YunzhijiaPcdTicketService {

	private static final String BOS_LOGIN = "bos-login";
	private static final String OPENID = "openid";
	private static Log logger = LogFactory.getLog(YunzhijiaPcdTicketService.class);
	private static final String API_GET_TOKEN_AUTH2 = "/gateway/oauth2/token/getAccessToken";
	private static final String API_GET_TICKET_AUTH2 = "/gateway/ticket/user/acquirecontext";
	/**
	 * 云之家api 请求获取token
	 */
	private static final String API_GET_TOKEN = "/openauth2/api/token";
	/**
	 * 云之家api 请求获取ticket
	 */
	private static final String API_GET_TICKET = "/openauth2/api/getcontext";

	/**
	 * Property keys are built from these parts; tenant "t1" and app "a1" give "t1.XtHost" for the
	 * host and "t1.AppSecrest.a1" for the secret.
	 */
	private static final String YZJ_SYY_XTHOST = ".XtHost";
	private static final String YZJ_SYY_APP = ".AppSecrest.";

	/**
	 * 根据ticket获取用户上下文
	 */
	public static AppContext getContextByTicket(String tenantId, String appId, String ticket) {
		
		// Defaults to the "mobile" field for the value stored as the context's mobile.
		return getContextByTicket(tenantId, appId, ticket, "mobile");
	}

	/**
	 * 根据ticket获取用户上下文
	 *
	 * @param columnName
	 *            根据columnName 指定的值获取手机号或是邮箱号
	 */
	public static AppContext getContextByTicket(String tenantId, String appId, String ticket, String columnName) {

		String yzjpcdHost = "";
		// The host starts empty, so it is always read from the tenant's host property and trimmed.
		if (StringUtils.isEmpty(yzjpcdHost)) {
			yzjpcdHost = kd.bos.login.utils.StringUtils.getTrimedBlank(System.getProperty(tenantId + YZJ_SYY_XTHOST));
		}
		String secret = kd.bos.login.utils.StringUtils.getTrimedBlank(System.getProperty(tenantId + YZJ_SYY_APP + appId));
		// Thrown outside the try, so the caller gets this specific message unwrapped.
		if (StringUtils.isEmpty(secret)) {

			throw new KDException(LoginErrorCode.loginBizException, new Object[] { String.format(
					ResManager.loadKDString("获取应用密钥失败，应用ID=%s。", "YunzhijiaPcdTicketService_0",
							"bos-login", new Object[0]), appId) });
		}
		try {
			String jsToken = HttpClientUtils
					.get(yzjpcdHost + API_GET_TOKEN + "?grant_type=client_credential&appid=" + appId + "&secret="
							+ secret);

			// The logged URL leaves out the secret query parameter.
			logger.info(String.format("url to=%s",
					yzjpcdHost + API_GET_TOKEN + "?grant_type=client_credential&appid=" + appId));
			// An empty token reply is thrown inside the try, so the catch below rewraps it with
			// the generic failure message and keeps it as the cause.
			if (StringUtils.isEmpty(jsToken)) {
				throw new KDException(LoginErrorCode.loginBizException,
						new Object[] { String.format(
								ResManager.loadKDString("获取Accesstoken失败，应用ID：%1$s，应用密钥：%2$s。",
										"YunzhijiaPcdTicketService_1", "bos-login", new Object[] {appId, "******"})) });
			}
			Map<String, String> mpToken = JSONUtils.cast(jsToken, HashMap.class, true);
			String token = mpToken.get("access_token");

			String jsTicket = HttpClientUtils
					.get(yzjpcdHost + API_GET_TICKET + "?ticket=" + URLEncoder.encode(ticket, "UTF-8")
							+ "&access_token=" + token);

			// An empty context reply means no user, returned as null rather than as an error.
			if (!StringUtils.isNotEmpty(jsTicket)) {
				return null;
			}
			Map<String, String> user = JSONUtils.cast(jsTicket, HashMap.class, true);

			AppContext ctx = new AppContext();
			ctx.setEid(user.get("eid"));
			ctx.setOpenid(user.get("openid"));
			// Whatever field columnName names is stored as mobile; passing "email" puts the email
			// value into setMobile.
			ctx.setMobile(user.get(columnName));
			ctx.setOrgId(user.get("orgId"));

			return ctx;
		} catch (Exception e) {
			throw new KDException(e, LoginErrorCode.loginBizException,
					new Object[] { String.format(ResManager.loadKDString("云之家私有云轻应用登录失败，appid=%s",
							"YunzhijiaPcdTicketService_2", "bos-login", new Object[0]), appId) });
		}
	}

	/**
	 * 根据ticket获取用户上下文 Oauth2
	 */
	public static AppContext getContextByTicketAuth2(String tenantId, String appId, String ticket) {

		return getContextByTicketAuth2(tenantId, appId, ticket, "mobile");
	}

	/**
	 * 根据ticket获取用户上下文 Oauth2
	 */
	public static AppContext getContextByTicketAuth2(String tenantId, String appId, String ticket, String columnName) {

		String yzjpcdHost = "";
		if (StringUtils.isEmpty(yzjpcdHost)) {
			yzjpcdHost = kd.bos.login.utils.StringUtils.getTrimedBlank(System.getProperty(tenantId + YZJ_SYY_XTHOST));
		}
		String secret = kd.bos.login.utils.StringUtils.getTrimedBlank(System.getProperty(tenantId + YZJ_SYY_APP + appId));
		if (StringUtils.isEmpty(secret)) {

			throw new KDException(LoginErrorCode.loginBizException, new Object[] { String.format(
					ResManager.loadKDString("获取应用密钥失败，应用ID=%s。", "YunzhijiaPcdTicketService_0",
							"bos-login", new Object[0]), appId) });
		}
		try {
			Map<String, Object> body = new HashMap<String, Object>(8);
			body.put("appId", appId);
			body.put("secret", secret);
			// Milliseconds since the epoch are sent, not seconds.
			body.put("timestamp", System.currentTimeMillis());
			body.put("scope", "app");

			String jsToken = HttpClientUtils.postAppJson(yzjpcdHost + API_GET_TOKEN_AUTH2, null, body);

			if (StringUtils.isEmpty(jsToken)) {
				throw new KDException(LoginErrorCode.loginBizException,
						new Object[] { String.format(
								ResManager.loadKDString("获取Accesstoken失败，应用ID：%1$s，应用密钥：%2$s。",
										"YunzhijiaPcdTicketService_1", "bos-login", new Object[] {appId, "******"})) });
			}
			Map<String, Object> mpToken = JSONUtils.cast(jsToken, HashMap.class, true);
			// A missing or blank data member is thrown with the raw reply text, then rewrapped by
			// the catch below.
			if (mpToken.get("data") == null || StringUtils.isBlank(mpToken.get("data").toString())) {
				throw new KDException(LoginErrorCode.loginBizException, new Object[] { jsToken });
			}
			// The data member is assumed to be a JSON object parsed into a map that holds
			// accessToken.
			Map<String, String> data = (Map<String, String>) mpToken.get("data");
			String accessToken = data.get("accessToken");
			body = new HashMap<String, Object>(4);
			body.put("appid", appId);
			body.put("ticket", ticket);
			// The second request reuses the variable with a new map carrying the app id, the
			// ticket and the disposable flag.
			body.put("disposable", true);
			
			String jsTicket = HttpClientUtils.postAppJson(yzjpcdHost + API_GET_TICKET_AUTH2 + "?accessToken=" + accessToken,
					null, body);

			if (!StringUtils.isNotEmpty(jsTicket)) {
				return null;
			}
			Map<String, Object> result = JSONUtils.cast(jsTicket, HashMap.class, true);

			// The user fields sit under data; if data is absent, the resulting exception is caught
			// and reported as a login failure.
			Map<String, String> user = (Map<String, String>) result.get("data");
			AppContext ctx = new AppContext();
			ctx.setEid(user.get("eid"));
			ctx.setOpenid(user.get("openid"));
			ctx.setOrgId(user.get("orgId"));

			return ctx;
		} catch (Exception e) {
			// Every failure in this method, including the explicit KDExceptions above, leaves as
			// this generic message without the original as cause.
			throw new KDException(LoginErrorCode.loginBizException,
					new Object[] { String.format(ResManager.loadKDString("云之家私有云轻应用登录失败，appid=%s",
							"YunzhijiaPcdTicketService_2", "bos-login", new Object[0]), appId) });
		}
	}

}
