/*
 * Authenticates open API requests by access key alone as auth type 4, for requests that name no
 * OpenApiAuth type. doFilter returns a default result when OpenApiAuth is present, and sets
 * needDoFilter false when the request is not an API call or carries no access key. Otherwise it
 * decodes the Base64 access key into accountId and signCode and authenticates them through the
 * open API auth service. It then loads the agent user's ERP info for the resolved account, builds
 * the API context and fills the result. Failures are logged and written to the response as error
 * messages rather than thrown.
 */
package kd.bos.login.filter.impl;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.filter.HandleFilter;
import kd.bos.login.filter.HandleResult;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.spi.OpenApiServiceManager;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.util.ExceptionUtils;

public class BasicAuthFilter implements HandleFilter {
	private static final Log logger = LogFactory.getLog(BasicAuthFilter.class);
	private static final String BASE_AUTHINFO_PARAMS_SIGN = "openApiSign";
	public static final String PATH_VAR_SLIT = "/$/";
	public static final String SIGN_ACCOUNTID_SLIT = ":";
	public static final String BASE_AUTH_PATH_VAR_TAG = PATH_VAR_SLIT+BASE_AUTHINFO_PARAMS_SIGN;


	/**
	 * 所有的ＡＰＩ统一使用KdException抛出相应异常
	 *
	 * @throws KDException
	 */
	private void throwKDexecption(String message) throws KDException {
		throw new KDException(LoginErrorCode.loginBizException,
				ResManager.loadKDString("\u8ba4\u8bc1\u4e0d\u901a\u8fc7\uff0c\u8ba4\u8bc1\u4fe1\u606f\u6709\u8bef\u3002", "APIHandlerFilter_0", "bos-login", new Object[0]));

	}

	/**
	 * Both overloads throw the same loginBizException with the text under key APIHandlerFilter_0.
	 */
	private void throwKDexecption() throws KDException {
		throw new KDException(LoginErrorCode.loginBizException,
				ResManager.loadKDString("\u8ba4\u8bc1\u4e0d\u901a\u8fc7\uff0c\u8ba4\u8bc1\u4fe1\u606f\u6709\u8bef\u3002", "APIHandlerFilter_0", "bos-login", new Object[0]));
	}

	@Override
	public HandleResult doFilter(HttpServletRequest request, HttpServletResponse response, String glableSessoionId)throws IOException, ServletException {
		HandleResult result = new HandleResult();
		String requestURI = request.getRequestURI();
		String contextPath = request.getContextPath();
		String accessKey = ThirdAPIAPPUtils.getSignByRequest(request);
		String accountId = "";
		String authType=ThirdAPIAPPUtils.getBasicAuthParamsByRequest(request, "OpenApiAuth");
		// Returns before needDoFilter is set, unlike the skip below, so the result keeps its
		// defaults; ApiCommonAuthFilter reads this same parameter as its auth type.
		if (StringUtils.isNotEmpty(authType)) { //指定了OpenApiAuth的请求不处理
			 return result;
		}

		// Same /kapi/ prefix test as in ApiCommonAuthFilter; for context /ierp, the URI
		// /ierp/kapi/x matches.
		boolean bAPI = Boolean.parseBoolean(request.getHeader("api")) || requestURI.indexOf("/kapi/", contextPath.length())-contextPath.length()==0;
		boolean isBaseAuth=!StringUtil.isEmpty(accessKey);

		try {
			if (!isBaseAuth|| !bAPI) { //不是api请求直接跳过
				result.setNeedDoFilter(false);
				return result;
			}

			if (!ThirdAPIAPPUtils.isBase64(accessKey)) {
				throwKDexecption();
			}

			Map<String, String> mapinfo = ThirdAPIAPPUtils.getAccountIdAndSignCode(accessKey);
			String signCode = mapinfo.get("signCode");
			accountId = mapinfo.get("accountId");
			if (StringUtil.isEmpty(accountId)) {
				throw ErrorCodeUtils.getSystemKDException("error: base auth failed! accountId is null!");
			}

			if (!ThirdAPIAPPUtils.isBase64(signCode)) {
				throwKDexecption();
			}

			// Authenticates with fixed type 4 from signCode and accountId only, before the account
			// is resolved.
			AuthResult authResult =OpenApiServiceManager.getApiAuthService().auth(AuthInfo.of("4", signCode,accountId));

			if (!authResult.isStatus()) {
				throwKDexecption(authResult.getMessage());
			}

			Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountId, request).getAccount();
			// The agent user id from the auth result selects whose ERP info is loaded; without it
			// authentication fails.
			Long userId = authResult.getAgentUserId();
			if (userId == null) {
				throwKDexecption();
			}
			Lang lang = LoginLangUtils.getLoginLanguage(request);
			Map<String, String> cUserInfo = LoginUserService.getErpUserInfoByUserId(currentCenter,userId.toString(),lang.name());

			if(cUserInfo.isEmpty()){
				throwKDexecption();
			}

			result.setAccountId(authResult.getAccountId());
			//set Context
			ThirdAPIAPPUtils.createBasicAuthApiContext(authResult);

			result.setHandled(true);
			result.setAccountId(accountId);
			result.setUserInfo(cUserInfo);
			result.setNeedGetUserInfo(false);
			result.setLanguage(lang);
			result.setNeedCreateContext(true);
			result.setLoginClient(LoginClientEnum.API);
			result.setAuthType("4");
		} catch (KDException kdException) {
			logger.error(kdException);
			APIUtils.outputErrorMessage(response, kdException.getErrorCode().getCode(), kdException.getMessage());
		}
		catch (Exception ex){
			logger.error(ex);
			APIUtils.outputErrorMessage(response, "8", String.format(ResManager.loadKDString("\u8ba4\u8bc1\u4e0d\u901a\u8fc7\uff0c\u8ba4\u8bc1\u4fe1\u606f\u6709\u8bef\u3002", "APIHandlerFilter_0", "bos-login", new Object[0]),  ExceptionUtils.getExceptionStackTraceMessage(ex)));
		}

		return result;
	}

}
