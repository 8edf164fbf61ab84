/*
 * Requests and verifies one-time codes through a cloud account service over HTTP GET. Both methods
 * first look up the user locally, then take the first licensed product's client id, client secret
 * and product instance code, falling back to LoginUtils defaults when the id or secret is empty.
 * They build a SHA-1 signature over the concatenated fields plus a millisecond timestamp, and send
 * the same fields, without the secret, plus the signature as query parameters. getActiveCode
 * condenses the reply into success, error and resend-wait keys, while verifyCloudCode returns the
 * parsed reply unchanged. Exceptions are caught and logged, so callers always get a map.
 */
package kd.bos.login.user;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.TransferUtil;
import kd.bos.login.utils.ValidationUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

/**
 * 用户数据业务类
 */
public class UserService {

	private static Log logger = LogFactory.getLog(UserService.class);
	/**
	 * These constants are the result-map keys and query-string fragments that both request
	 * builders share.
	 */
	private static final String SUCCESS = "success";
	private static final String ERROR = "error";
	private static final String PROD_INST_CODE = "prod_inst_code";
	private static final String SIGNITURE_STR = "&signiture=";
	private static final String TIMESTAMP_STR = "&timestamp=";
	private static final String PROD_INST_CODE_STR = "&prod_inst_code=";
	private static final String ERRCODE = "errcode";
	private static final String UID_STR = "&uid=";
	private static final String DESCRIPTION_CN = "description_cn";
	private static final String V_CODE_TIME = "vCodeTime";
	private static final String CLIENT_ID_STR = "?client_id=";

	/**
	 * 得到激活码
	 *
	 * @param currentCenter 当前数据中心
	 * @param account 手机号或邮箱
	 */
	public static Map<String, Object> getActiveCode(Account currentCenter, String account) {

		Map<String, Object> obj = new HashMap<>(8);

		// Set to true only when the service answers with errcode 0; an empty reply or an early
		// exception leaves it false.
		boolean success = false;

		StringBuilder url = new StringBuilder(LoginUtils.getBaseUrl()).append("clouderp/account/vcode");

		// 激活码再次请求时间
		int reSendTime = 60;

		UUID.randomUUID().toString();

		try {
			Map<String, String> paramMap = LoginUserService.getUserInfo(currentCenter, account);
			// This early return skips the final puts, so the map holds only success=false and the
			// error text, with no vCodeTime.
			if (paramMap == null || paramMap.isEmpty()) {
				obj.put(SUCCESS, false);
				obj.put(ERROR, ResManager.loadKDString("该用户未注册，请联系管理员。", "ResetPasswordAction_9", "bos-login"));
				return obj;
			}

			List<Map<String, Object>> productList = LicenseService.getProductList(currentCenter);

			if (productList.isEmpty()){
				obj.put(SUCCESS, false);
				obj.put(ERROR, ResManager.loadKDString("获取用户信息错误。", "ResetPasswordAction_18", "bos-login"));
				return obj;
			}

			// usertype 非空且不为 1、7 时 is_remove_network=1
			String usertype = paramMap.get("usertype");
			String is_remove_network = null;
			if (StringUtils.isEmpty(usertype) || usertype.equals("1") || usertype.equals("7")) {
				is_remove_network = "0";
			} else {
				is_remove_network = "1";
			}

			// Only the first product is used, even if the license lists several.
			Map<String, Object> product = productList.get(0);
			Object prodInstId = product.get(PROD_INST_CODE);
			Object clientId = product.get("clientId");
			if (ObjectUtils.isEmpty(clientId)){
				clientId = LoginUtils.getCloudClientId();
			}
			Object clientSecret = product.get("clientSecret");
			if (ObjectUtils.isEmpty(clientSecret)){
				clientSecret = LoginUtils.getClientSecret();
			}
			String uid = "0";
			long timeMillis = System.currentTimeMillis();

			StringBuilder s = new StringBuilder();
			s.append(clientId)
					.append(clientSecret)
					.append(uid)
					.append(prodInstId)
					.append(account)
					.append(timeMillis);

			String erpAccount = paramMap.get(UserKey.USER_USERNAME_PROPERTY);
			String name = paramMap.get("truename");
			// The display name and the ERP account fall back to the address itself when the user
			// record lacks them.
			if (StringUtils.isEmpty(name)) {
				name = account;
			}

			if (StringUtils.isEmpty(erpAccount)) {
				erpAccount = account;
			}

			boolean isEmail = ValidationUtils.isEmail(account);
			// Any account that is not recognised as an email is sent as a phone number.
			String signiture = TransferUtil.sha1(s.toString());
			if (isEmail) {
				// Only erp_account and name are URL-encoded as UTF-8; the email or phone value is
				// appended as is.
				url.append(CLIENT_ID_STR).append(clientId)
						.append(UID_STR).append(uid)
						.append("&erp_account=").append(URLEncoder.encode(erpAccount, "utf-8"))
						.append("&name=").append(URLEncoder.encode(name, "utf-8"))
						.append(PROD_INST_CODE_STR).append(prodInstId)
						.append(TIMESTAMP_STR).append(timeMillis)
						.append("&email=").append(account)
						.append("&is_remove_network=").append(is_remove_network)
						.append(SIGNITURE_STR).append(signiture);
			} else {
				url.append(CLIENT_ID_STR).append(clientId)
						.append(UID_STR).append(uid)
						.append("&erp_account=").append(URLEncoder.encode(erpAccount, "utf-8"))
						.append("&name=").append(URLEncoder.encode(name, "utf-8"))
						.append(PROD_INST_CODE_STR).append(prodInstId)
						.append(TIMESTAMP_STR).append(timeMillis)
						.append("&phone=").append(account)
						.append("&is_remove_network=").append(is_remove_network)
						.append(SIGNITURE_STR).append(signiture);
			}
			// A null or empty reply leaves success false and the wait at its 60-second default.
			String returnValue = HttpClientUtils.get(url.toString());
			if (returnValue != null && returnValue.length() > 0) {
				Map<?,?> map = JSONObject.parseObject(returnValue, Map.class);
				// The errcode is compared through String.valueOf, so a JSON number 0 and a string
				// "0" both count as success.
				if (map.get(ERRCODE) != null && "0".equals(String.valueOf(map.get(ERRCODE)))) {
					success = true;
					Map<String, Object> data = null != map.get("data") ? (Map<String, Object>) map.get("data") : null;
					if (null != data) {
						// A resend_in value from the service replaces the 60-second default.
						reSendTime = null != data.get("resend_in") ? Integer.parseInt(String.valueOf(data.get("resend_in")))
								: reSendTime;
					}
				} else if (map.get(ERRCODE) != null && "4006".equals(String.valueOf(map.get(ERRCODE)))) {
					// 4006 错误码：系统未注册许可
					obj.put(ERROR, ResManager.loadKDString("系统未注册，请先联系管理员同步许可。", "ResetPasswordAction_80", "bos-login"));
					obj.put("errorCode", map.get(ERRCODE));
				} else {
					// For any other error code, the service's Chinese description is passed
					// through as the error text.
					obj.put(ERROR, map.get(DESCRIPTION_CN));
					obj.put("errorCode", map.get(ERRCODE));
				}
			}
		} catch (Exception e) {
			// The exception is only logged; the method still returns the map, with success and the
			// wait set to whatever was reached before the failure.
			logger.error("getActiveCode error == " + e);
		}

		obj.put(SUCCESS, success);
		// The wait is converted from seconds to milliseconds, so the default 60 becomes 60000.
		obj.put(V_CODE_TIME, reSendTime * 1000);

		return obj;
	}

	/**
	 * Verifies a code against the cloud service and returns the service's JSON reply as a map, or
	 * an empty map when the reply is empty or a request step throws.
	 */
	public static Map<String, Object> verifyCloudCode(Account currentCenter, String account, String vcode) {

		Map<String, Object> result = new HashMap<>();

		StringBuilder url = new StringBuilder(LoginUtils.getBaseUrl()).append("clouderp/account/vcode/verifying");

		try {
			Map<String, String> paramMap = LoginUserService.getUserInfo(currentCenter, account);
			// Only a null user record is rejected here, whereas getActiveCode also rejects an
			// empty one.
			if (paramMap == null) {
				result.put(SUCCESS, false);
				result.put(ERROR, ResManager.loadKDString("该用户未注册，请联系管理员。", "ResetPasswordAction_9", "bos-login"));
				return result;
			}
			String uid = "0";
			List<Map<String, Object>> productList = LicenseService.getProductList(currentCenter);

			Map<String, Object> product = productList.get(0);
			Object clientId = product.get("clientId");
			Object clientSecret = product.get("clientSecret");
			Object prodInstId = product.get(PROD_INST_CODE);
			if (ObjectUtils.isEmpty(clientId)){
				clientId = LoginUtils.getCloudClientId();
			}
			if (ObjectUtils.isEmpty(clientSecret)){
				clientSecret = LoginUtils.getClientSecret();
			}

			// The address used for both signing and sending is the account argument, the same
			// address the code was requested with; an email selects the email branch.
			String phone = account;
			StringBuilder s = new StringBuilder();
			long timeMillis = System.currentTimeMillis();
			// The signature order matches getActiveCode, except that the code is inserted between
			// the address and the timestamp.
			s.append(clientId)
					.append(clientSecret)
					.append(uid)
					.append(prodInstId)
					.append(phone)
					.append(vcode)
					.append(timeMillis);

			String signiture = TransferUtil.sha1(s.toString());
			boolean isEmail = ValidationUtils.isEmail(phone);
			if (isEmail) {
				// The URL carries the same client id that the signature used.
				url.append(CLIENT_ID_STR).append(clientId)
						.append(UID_STR).append(uid)
						.append(PROD_INST_CODE_STR).append(prodInstId)
						.append("&vcode=").append(vcode)
						.append(TIMESTAMP_STR).append(timeMillis)
						.append("&email=").append(phone)
						.append(SIGNITURE_STR).append(signiture);
			} else {
				url.append(CLIENT_ID_STR).append(clientId)
						.append(UID_STR).append(uid)
						.append(PROD_INST_CODE_STR).append(prodInstId)
						.append("&vcode=").append(vcode)
						.append(TIMESTAMP_STR).append(timeMillis)
						.append("&phone=").append(phone)
						.append(SIGNITURE_STR).append(signiture);
			}
			String returnValue = HttpClientUtils.get(url.toString());
			logger.info("verifyCloudCode : returnValue = " + returnValue);
			if (returnValue != null && returnValue.length() > 0) {
				// The whole result is replaced by the reply, so callers see the service's own keys
				// such as errcode rather than success or error.
				result = JSONObject.parseObject(returnValue, Map.class);
			}
		} catch (Exception e) {
			logger.error("verifyCode error == " + e);
		}

		return result;
	}

}
