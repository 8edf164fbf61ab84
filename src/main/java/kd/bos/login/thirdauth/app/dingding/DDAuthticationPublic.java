/*
 * Authenticates a DingTalk-launched login by turning the request's one-time code into a user
 * identifier the login layer can match. isNeedHandle claims requests whose apptype is "dd" and
 * that carry a code. appAuthtication then resolves the login type, checks the appkey, the app's
 * enabled state and its secret, gets an access token, exchanges the code for a userId and fetches
 * the user's info map. getAppAuthResult turns that map into an email or mobile user flag.
 * KDExceptions are written to the third-app log and their message is returned in a failed result;
 * other exceptions are only logged.
 */
package kd.bos.login.thirdauth.app.dingding;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.log.ThirdAppLogInfo;
import kd.bos.login.utils.log.ThirdAppLogUtils;
import kd.bos.util.RevProxyUtil;

public class DDAuthticationPublic extends ThirdAppAuthtication {

	/**
	 * Key of the error text in the user-info map, passed as detail for DDErrorMsg_13.
	 */
	private static final String ERRMSG = "errmsg";

	private static Log logger = LogFactory.getLog(DDAuthticationPublic.class);

	@Override
	public boolean isNeedHandle(HttpServletRequest request, Account currCenterInfo) {
		String app_type = request.getParameter("apptype");
		String code = request.getParameter("code");
		// All three conditions must hold: apptype=DD&code=abc gives true, while apptype=dd with no
		// code gives false.
		return !StringUtils.isEmpty(app_type) && app_type.equalsIgnoreCase("dd") && !StringUtils.isEmpty(code);
	}

	@Override
	public AppAuthResult appAuthtication(HttpServletRequest request, Account currCenterInfo) {
		AppAuthResult result = new AppAuthResult();
		// Starting as failed means every early return and every catch branch reports failure
		// without further setup.
		result.setSucceed(false);
		String app_type = request.getParameter("apptype");
		if (StringUtils.isEmpty(app_type)) {
			// An empty apptype returns failure with no error message and no log entry.
			return result;
		}
		String code = request.getParameter("code");
		if (StringUtils.isEmpty(code)) {
			// This check runs before the try, so a missing code is not written to the third-app
			// log.
			result.setErrorMessage("code is null");
			return result;
		}
		// Read outside the try so the catch can record appkey and corpid on the log entry; either
		// may be null.
		String appkey = request.getParameter("appkey");
		String corpid = request.getParameter("corpid");
		try {
			String tenant = RevProxyUtil.getTenantCode(request);
			// 返回用户信息类型：email 时取邮箱，否则取手机号
			String reurnType = DDUtils.getLoginType(currCenterInfo, tenant);
			// Checked inside the try so a missing appkey is thrown as DDErrorMsg_2 and then
			// logged.
			if (StringUtils.isEmpty(appkey)) {
				throw new KDException(new ErrorCode("DDErrorMsg_2", DDErrorMsg.getCodeMsg("DDErrorMsg_2")));
			}
			if (!DDUtils.isDDEnable(appkey)) {
				throw new KDException(new ErrorCode("DDErrorMsg_9", DDErrorMsg.getCodeMsg("DDErrorMsg_9")));
			}
			String appsecret = StringUtils.getTrimedBlank(DDUtils.getAppSecret(appkey, currCenterInfo));
			if (StringUtils.isEmpty(appsecret)) {
				throw new KDException(new ErrorCode("DDErrorMsg_3", DDErrorMsg.getCodeMsg("DDErrorMsg_3")));
			}
			String access_token = DDUtils.getAccessTokenWithException(appkey, appsecret, currCenterInfo);
			if (StringUtils.isEmpty(access_token)) {
				throw new KDException(new ErrorCode("DDErrorMsg_4", DDErrorMsg.getCodeMsg("DDErrorMsg_4")));
			}
			// 3 获取userId
			logger.info("dd: code is : " + code);
			String userId = DDUtils.getUserIdWithEcception(access_token, code, currCenterInfo);
			// An empty userId returns directly instead of throwing, so this case skips the
			// third-app log.
			if (StringUtils.isEmpty(userId)) {
				logger.info("dd：userId is null !");
				result.setErrorMessage("userId is null !");
				return result;
			}
			// 4 获取用户信息
			HashMap<String, Object> userMap = DDUtils.getUserInfo(access_token, userId, currCenterInfo);
			if (null == userMap) {
				throw new KDException(new ErrorCode("DDErrorMsg_6", DDErrorMsg.getCodeMsg("DDErrorMsg_6")));
			}
			// 5 获取用户信息结果
			if (!"0".equals(userMap.get("errcode").toString())) {
				throw new KDException(new ErrorCode("DDErrorMsg_13", DDErrorMsg.getCodeMsg("DDErrorMsg_13")),userMap.get(ERRMSG).toString());
			}
			// DDErrorMsg_7 and DDErrorMsg_8 thrown inside getAppAuthResult are caught by the
			// handler below.
			return getAppAuthResult(reurnType, userMap, app_type);
		} catch (KDException kde) {
			ErrorCode errorCode = kde.getErrorCode();
			String resourceId=errorCode!=null?errorCode.getCode():"";
			// Only codes registered in DDErrorMsg give true: DDErrorMsg_4 gives true, while a null
			// error code becomes "", getCodeMsg returns "" and the result is false.
			boolean codeExist =StringUtils.isNotEmpty(DDErrorMsg.getCodeMsg(resourceId));
			ThirdAppLogInfo  thirdAppLogInfo =ThirdAppLogUtils.wrapThirdAppLogInfo(kde,request,codeExist);
			// Type 2 tags this entry as coming from this flow; the FeiShu flow uses 6.
			thirdAppLogInfo.setThirdType(2L);
			thirdAppLogInfo.setCorpid(corpid);
			thirdAppLogInfo.setAgentid( appkey);
			ThirdAppLogUtils.addLog(thirdAppLogInfo);
			result.setErrorMessage(kde.getMessage());
		} catch (Exception e) {
			// Exceptions other than KDException are only logged and never reach the third-app log.
			logger.info("appAuthtication error", e);
			result.setErrorMessage(e.getMessage());
		}
		return result;
	}

	private AppAuthResult getAppAuthResult(String reurnType, HashMap<String, Object> userMap, String app_type) {
		// 6 用户信息赋值给结果
		AppAuthResult result = new AppAuthResult();
		result.setSucceed(true);
		result.setAppType(app_type);
		// Any login type other than "email", including null, falls through to the mobile branch.
		if ("email".equalsIgnoreCase(reurnType)) {
			String email = StringUtils.getStringValue(userMap.get("orgEmail"));
			if (StringUtils.isEmpty(email)) {
				// The org email is preferred; the personal email is only a fallback when the org
				// email is empty.
				email = StringUtils.getStringValue(userMap.get("email"));
			}
			if (StringUtils.isEmpty(email)) {
				throw new KDException(new ErrorCode("DDErrorMsg_7", DDErrorMsg.getCodeMsg("DDErrorMsg_7")));
			}
			result.setUserFlag(email);
			result.setUserType(UserType.EMAIL);
		} else {
			String mobile = StringUtils.getStringValue(userMap.get("mobile"));
			if (StringUtils.isEmpty(mobile)) {
				throw new KDException(new ErrorCode("DDErrorMsg_8", DDErrorMsg.getCodeMsg("DDErrorMsg_8")));
			}
			result.setUserFlag(mobile);
			result.setUserType(UserType.MOBILE_PHONE);
		}
		return result;
	}
}
