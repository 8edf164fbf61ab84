/*
 * Authenticates a FeiShu-launched login by exchanging the request's code for the user's mobile
 * number. isNeedHandle claims any request whose apptype is "feishu". appAuthtication builds the
 * API parameters, gets an app access token, fetches the authenticated user's info and, when its
 * code is "0", parses the data JSON and uses the normalised mobile as the user flag. A KDException
 * sets the error message and goes to the third-app log, unless its message contains code=20003.
 * Other exceptions are only logged.
 */
package kd.bos.login.thirdauth.app.feishu;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.utils.log.ThirdAppLogInfo;
import kd.bos.login.utils.log.ThirdAppLogUtils;
import kd.bos.util.StringUtils;

public class FeiShuAuthtication extends ThirdAppAuthtication {
	private static Log logger = LogFactory.getLog(FeiShuAuthtication.class);

	@Override
	public boolean isNeedHandle(HttpServletRequest request, Account currCenterInfo) {
		String app_type = request.getParameter("apptype");
		request.getParameter("code");
		// Selection depends only on apptype, so a feishu request without a code is still claimed
		// and then fails with FeiShuErrorMsg_2.
		return "feishu".equalsIgnoreCase(app_type);
	}

	@Override
	public AppAuthResult appAuthtication(HttpServletRequest request, Account currCenterInfo) {
		AppAuthResult result = new AppAuthResult();
		result.setSucceed(false);
		// Declared outside the try so the catch can record it as the agent id. It stays "" if
		// failure happens before the request parameter is read, and may become null after.
		String appId = "";
		try {

			String code = request.getParameter("code");
			if (StringUtils.isEmpty(code)) {
				throw new KDException(new ErrorCode("FeiShuErrorMsg_2", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_2")));
			}
			Map<String, Object> parameters = ParametersUtils.getCommonParameters(currCenterInfo);
			if (null == parameters) {
				logger.info("getCommonParameters is null");
				// A null map from getCommonParameters is replaced with an empty one so the puts
				// below cannot fail.
				parameters = new HashMap<>();
			}
			// The API URL is filled only when it is missing or an empty string.
			if (null == parameters.get("feishu_api_url") || "".equals(parameters.get("feishu_api_url"))) {
				parameters.put("feishu_api_url", FeiShuUtils.getFlyUrl(currCenterInfo));
			}
			appId = request.getParameter("flyBookAppId");
			// The request's flyBookAppId overrides the common parameter only when it is non-empty.
			if (StringUtils.isNotEmpty(appId)) {
				parameters.put("flyBookAppId", appId);
			}
			String appAccessToken = FeiShuUtils.getAppAccessTokenWithException(parameters, currCenterInfo);
			if (StringUtils.isEmpty(appAccessToken)) {
				throw new KDException(
						new ErrorCode("FeiShuErrorMsg_7", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_7")));
			}
			Map<String, Object> authUserInfo = FeiShuUtils.getAuthUserInfoWithException(parameters, appAccessToken,
					code);
			// A null or empty response is reported as FeiShuErrorMsg_6.
			if (authUserInfo == null || authUserInfo.size() <= 0) {
				throw new KDException(
						new ErrorCode("FeiShuErrorMsg_6", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_6")));
			}
			// A code other than "0" leaves the result failed with no error message and no log
			// entry; apptype is still set below.
			if ("0".equals(authUserInfo.get("code").toString())) {
				// The data value is turned back into a string and re-parsed into a map.
				Map<String, Object> data = JSONUtils.cast(authUserInfo.get("data").toString(),
						HashMap.class);
				Object mobile = data.get("mobile");
				if (null == mobile || "".equals(mobile)) {
					throw new KDException(
							new ErrorCode("FeiShuErrorMsg_8", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_8")));
				}
				result.setUserType(UserType.MOBILE_PHONE);
				result.setSucceed(true);
				// The raw mobile goes through FeiShuUtils.getMobile before it becomes the user
				// flag.
				result.setUserFlag(FeiShuUtils.getMobile(mobile.toString()));
			}
			// Reached on both the success path and the non-"0" path, but not when an exception is
			// thrown.
			result.setAppType(request.getParameter("apptype"));
		} catch (KDException kde) {
			ErrorCode errorCode = kde.getErrorCode();
			String resourceId = errorCode != null ? errorCode.getCode() : "";
			boolean codeExist = StringUtils.isNotEmpty(FeiShuErrorMsg.getCodeMsg(resourceId));
			String kdeMessage = kde.getMessage();
			result.setErrorMessage(kdeMessage);
			// 错误信息含 code=20003 时，不记录事务日志
			if (kdeMessage != null && kdeMessage.contains("code=20003"))
				return result;
			ThirdAppLogInfo thirdAppLogInfo = ThirdAppLogUtils.wrapThirdAppLogInfo(kde, request, codeExist);
			thirdAppLogInfo.setThirdType(6L); // feishu
			// Empty because this flow has no corp id to record.
			thirdAppLogInfo.setCorpid("");
			thirdAppLogInfo.setAgentid(appId);
			ThirdAppLogUtils.addLog(thirdAppLogInfo);
		} catch (Exception e) {
			logger.info("appAuthtication error", e);
			result.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
