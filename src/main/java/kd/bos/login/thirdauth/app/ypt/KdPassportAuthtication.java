/*
 * Authenticates a login request by exchanging its kd_passport_code parameter for a user id at a
 * remote validation endpoint. isNeedHandle claims the request only when that parameter is
 * non-empty. appAuthtication builds the validation URL from the system properties url, clientId
 * and clientSecret plus the encoded code, and posts it through cloudApiRequest. The uid field of
 * the returned data object becomes the user flag, typed as YZJUID.
 */
package kd.bos.login.thirdauth.app.ypt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 金蝶通行证接入验证
 */
public class KdPassportAuthtication extends ThirdAppAuthtication {

	private static Log logger = LogFactory.getLog(KdPassportAuthtication.class);

	@Override
	public boolean isNeedHandle(HttpServletRequest request, Account account) {
		String code = request.getParameter("kd_passport_code");
		return !StringUtils.isEmpty(code);
	}

	@Override
	public AppAuthResult appAuthtication(HttpServletRequest request, Account account) {
		AppAuthResult result = new AppAuthResult();
		// The result starts as failed, so the early return reports failure without any further
		// setup.
		result.setSucceed(false);
		String code = request.getParameter("kd_passport_code");

		String clientId = System.getProperty("clientId");
		String apiUrl = System.getProperty("url");
		String clientSecret = System.getProperty("clientSecret");

		// Only the code is URL-encoded; the three property values are inserted as they stand.
		String url = String.format("%s/auth/user/auth_code/validation?client_id=%s&client_secret=%s&auth_code=%s",
				apiUrl, clientId, clientSecret, encodeQueryValue(code));
		JSONObject tokenData = cloudApiRequest(url, "post");
		if (tokenData == null) {
			return result;
		}
		result.setUserType(UserType.YZJUID);
		result.setUserFlag(tokenData.getString("uid"));
		result.setSucceed(true);
		return result;
	}

	/**
	 * A null value returns null, which String.format then writes into the URL as the text null.
	 */
	private static String encodeQueryValue(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch only wraps the
			// checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Any method other than get, in any case, sends a POST with no body. A non-zero errcode
	 * returns null. A missing errcode or an unparsable response throws, and the catch turns that
	 * into null too, so callers see only data or null.
	 */
	private JSONObject cloudApiRequest(String url, String method) {
		try {
			String respString = "get".equalsIgnoreCase(method) ? HttpClientUtils.get(url) : HttpClientUtils.post(url, null, null);
			// 日志中隐藏client_secret
			logger.info("kdpassport_oauth get: " + url.replaceAll("client_secret=[^&]*", "client_secret=***") + "; result: " + respString);
			JSONObject jsonObject = JSON.parseObject(respString);
			if (jsonObject.getInteger("errcode") != 0) {
				return null;
			}
			return jsonObject.getJSONObject("data");
		} catch (Throwable ignore) {
		}
		return null;
	}
}
