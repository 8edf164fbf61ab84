/*
 * Authenticates open API requests that name an OpenApiAuth type and turns the credential into a
 * HandleResult that lets login continue as the resolved user. doFilter decodes the Base64 access
 * key into an account id and a sign code, and loads the account. It then fills an AuthInfo for the
 * type: a digest signature over the body or over named query parameters, a JWT, or a request body
 * with a sense parameter. The shared API auth service checks it; the user comes from the service
 * result for JWT, or is looked up by agent user id otherwise. Failures are written to the response
 * as an error message instead of propagating.
 */
package kd.bos.login.filter.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.api.ApiContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.api.APILoginError;
import kd.bos.login.filter.HandleFilter;
import kd.bos.login.filter.HandleResult;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.spi.OpenApiServiceManager;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.service.authorize.http.KDSignHttpServletRequestWrapper;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.AuthTypeEnum;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.service.authorize.model.SignInfo;
import kd.bos.util.ExceptionUtils;

/**
 * 通用开放API统一认证处理类
 */
public class ApiCommonAuthFilter implements HandleFilter {
	private static final Log logger = LogFactory.getLog(ApiCommonAuthFilter.class);
	private static final String BOS_LOGIN = "bos-login";
	private static final String BASE_AUTHINFO_PARAMS_SIGN = "openApiSign";
	public static final String PATH_VAR_SLIT = "/$/";
	public static final String SIGN_ACCOUNTID_SLIT = ":";
	/**
	 * Concatenates the separator and the sign marker, giving "/$/openApiSign".
	 */
	public static final String BASE_AUTH_PATH_VAR_TAG = PATH_VAR_SLIT+BASE_AUTHINFO_PARAMS_SIGN;
	private static final String AUTHINFO_PARAMS_SENSE = "sense";



	/**
	 * 所有的ＡＰＩ统一使用KdException抛出相应异常
	 *
	 * @throws KDException
	 */
	private void throwKDexecption(String message) throws KDException {
		// The thrown exception always carries loginBizException and the fixed localized text under
		// key APIHandlerFilter_0, whatever argument is passed, so each call site ends the try
		// block with the same client-visible error.
		throw new KDException(LoginErrorCode.loginBizException,
				ResManager.loadKDString("\u8ba4\u8bc1\u4e0d\u901a\u8fc7\uff0c\u8ba4\u8bc1\u4fe1\u606f\u6709\u8bef\u3002", "APIHandlerFilter_0", BOS_LOGIN, new Object[0]));
	}

	/**
	 * Null or empty input becomes "", so AuthTypeEnum.isValid and the equalsIgnoreCase branches
	 * below never receive null.
	 */
	private static String trim(String content) {
		if (StringUtils.isEmpty(content)) {
			return "";
		}

		return content.trim();
	}

	@Override
	public HandleResult doFilter(HttpServletRequest request, HttpServletResponse response, String glableSessoionId)throws IOException, ServletException {
		HandleResult result = new HandleResult();
		String requestURI = request.getRequestURI();
		String contextPath = request.getContextPath();
		String accessKey = ThirdAPIAPPUtils.getSignByRequest(request);
		String accountId = "";
		// The request is an API call if the api header is "true" or "/kapi/" begins right after
		// the context path; e.g. context /ierp and URI /ierp/kapi/v2/x give indexOf 5 minus 5 = 0,
		// while a "/kapi/" found later in the path gives a positive difference and does not count.
		boolean bAPI = Boolean.parseBoolean(request.getHeader("api")) || requestURI.indexOf("/kapi/", contextPath.length())-contextPath.length()==0;
		String authType=trim(ThirdAPIAPPUtils.getBasicAuthParamsByRequest(request, "OpenApiAuth"));
		Map<String, String> userInfo =new HashMap<>();

		try {
			// Returns early with needDoFilter false and writes nothing to the response.
			if (!bAPI|| !AuthTypeEnum.isValid(authType)) { //不是api请求或认证类型无效则不做处理
				result.setNeedDoFilter(false);
				return result;
			}

			//AUTH根据类型进行处理
			if (!ThirdAPIAPPUtils.isBase64(accessKey)) {
				throwKDexecption("accessKey is invalid");
			}

			// The decoded key supplies signCode and accountId; a missing account id raises a
			// system error rather than the login business error.
			Map<String, String> mapinfo = ThirdAPIAPPUtils.getAccountIdAndSignCode(accessKey);
			String signCode = mapinfo.get("signCode");
			accountId = mapinfo.get("accountId");
			if (StringUtils.isEmpty(accountId)) {
				throw ErrorCodeUtils.getSystemKDException("error: base auth failed! accountId is null!");
			}

			if (!ThirdAPIAPPUtils.isBase64(signCode)) {
				throwKDexecption("signCode is invalid");
			}

			// Resolves the account for the id with help from the request; a null account is
			// reported as invalid parameters.
			Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountId, request).getAccount();
			if (currentCenter == null) {
				throw new  KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, ResManager.loadKDString("\u83b7\u53d6\u6570\u636e\u4e2d\u5fc3\u9519\u8bef\u3002", "ThirdAPIAPPUtils_3", BOS_LOGIN, new Object[0]));
			}

			AuthInfo authInfo=AuthInfo.of(authType, signCode, accountId);
			// The URL is kept relative to the context path, e.g. /ierp/kapi/v2/x becomes
			// /kapi/v2/x.
			authInfo.setUrl(requestURI.substring(request.getContextPath().length()));

			//身份认证
			if ("2".equalsIgnoreCase(authType)) {
				String signature = request.getHeader("signature");
				String getSigature = request.getParameter("signature");
				String datetimeString = request.getHeader("timestamp");
				String signatureNonce = request.getHeader("signatureNonce");
				String requestParams="";
				if ("POST".equalsIgnoreCase(request.getMethod()) && StringUtils.isNotEmpty(signature) && LoginUtils.isJson(request)) {
					ThirdAPIAPPUtils.checkDateTimeAndSigature(datetimeString, signatureNonce, currentCenter.getTenantId(), currentCenter.getAccountId());
					requestParams = LoginUtils.getRequestBody(request);
				} else if ("GET".equalsIgnoreCase(request.getMethod()) && StringUtils.isNotEmpty(getSigature)) {
					signature = getSigature;
					datetimeString = request.getParameter("timestamp");
					signatureNonce = request.getParameter("signatureNonce");
					ThirdAPIAPPUtils.checkDateTimeAndSigature(datetimeString, signatureNonce, currentCenter.getTenantId(), currentCenter.getAccountId());
					String parameters = request.getParameter("parameters");
					if (StringUtils.isEmpty(parameters)) {
						throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, ResManager.loadKDString("\u53c2\u6570\u9519\u8bef\uff1a\u7f3a\u5c11parameters\u53c2\u6570\u3002", "APIHandlerFilter_5", BOS_LOGIN, new Object[0]));
					}

					// Rebuilds the signed string in the order given by parameters: parameters=a,b
					// with a=1 and b=2 yields "a=1&b=2", each value passing through
					// getStringValue.
					String[] parameterArray = parameters.split(",");
					StringBuilder sb = new StringBuilder();
					for(int i = 0; i < parameterArray.length; i++) {
						String value= kd.bos.login.utils.StringUtils.getStringValue(request.getParameter(parameterArray[i]));
						if (i == 0) {
							sb.append(parameterArray[i]).append("=").append(value);
						} else {
							sb.append("&").append(parameterArray[i]).append("=").append(value);
						}
					}
					requestParams = sb.toString();
				}

				SignInfo signInfo= SignInfo.of("",accountId,currentCenter.getTenantId()); //accessKey已经传接口App识别不需要再传一次
				signInfo.setDateTime(datetimeString);
				signInfo.setContent(requestParams);
				signInfo.setSignatureNonce(signatureNonce);
				signInfo.setSignature(signature);
				// The sign type is set to the digest id, separately from the AuthInfo type.
				signInfo.setAuthType(AuthTypeEnum.AUTH_DIGEST.getId());
				authInfo.setSignInfo(signInfo);
			} else if ("3".equalsIgnoreCase(authType)) {
				String jwtString = "";
				if ("POST".equalsIgnoreCase(request.getMethod())) {
					jwtString = request.getHeader("jwt");
				} else if ("GET".equalsIgnoreCase(request.getMethod())) {
					jwtString = request.getParameter("jwt");
				}
				JwtInfo<Map<String, String>> jwtInfo = new JwtInfo<Map<String, String>>();
				jwtInfo.setAccountId(accountId);
				jwtInfo.setJwt(jwtString);
				authInfo.setJwtInfo(jwtInfo);
				authInfo.setAuthType("3");
			} else if("5".equalsIgnoreCase(authType)) {
				SignInfo signInfo = new SignInfo();
				signInfo.setContent(LoginUtils.getRequestBody(request));
				authInfo.setSignInfo(signInfo);
				authInfo.setSense(LoginUtils.getParamerter(request, AUTHINFO_PARAMS_SENSE));
				authInfo.setAuthType(authType);
			}

			// Flags the AuthInfo as coming from this common filter before the shared service
			// checks it.
			authInfo.setCommonAuth(true);

			AuthResult authResult= OpenApiServiceManager.getApiAuthService().auth(authInfo);

			// A false status ends authentication with the fixed login error.
			if (!authResult.isStatus()) {
				throwKDexecption(authResult.getMessage());
			}

			Lang lang=LoginLangUtils.getLoginLanguage(request);
			if ("3".equalsIgnoreCase(authType)) //jwt 方式auth服务直接返回用户信息
			{
				userInfo=authResult.getUserInfo();
			}
			else {
				// Types other than JWT must yield an agent user id, whose ERP user info is loaded
				// in the request's login language.
				if(authResult.getAgentUserId()==null)
				{
					throwKDexecption("invalid params for agentUserId.");
				}
				userInfo=LoginUserService.getErpUserInfoByUserId(currentCenter, authResult.getAgentUserId().toString(), lang.name());
			}

			// An empty user map from either path means no usable user.
			if (userInfo.isEmpty()) {
				throwKDexecption("invalid agent user is null");
			}

			// Publishes the third-party app number and id through ApiContext.set for later code in
			// the request.
			ApiContext context = ApiContext.create();
			context.setAppNum(authResult.getThirdAppNumber());
			context.setAppId(authResult.getThirdId());
			ApiContext.set(context);

			//以上处理合理则按照相应认证方式通过
			result.setAccountId(accountId);
			// User info is supplied and needGetUserInfo is false, so the user is not fetched
			// again; needCreateContext asks for a context for the API client.
			result.setHandled(true);
			result.setUserInfo(userInfo);
			result.setNeedGetUserInfo(false);
			result.setLanguage(lang);
			result.setNeedCreateContext(true);
			result.setLoginClient(LoginClientEnum.API);
			result.setAuthType(authType);


			if("5".equalsIgnoreCase(authType))//请求参数重新写入
			{
				// For type 5 the wrapper carries the service's data as a UTF-8 body, standing in
				// for the body read earlier.
				KDSignHttpServletRequestWrapper requestWrapper= new KDSignHttpServletRequestWrapper(request);
				requestWrapper.setBody(authResult.getData().getBytes("UTF-8"));
				result.setRequestWrapper(requestWrapper);
			}
		} catch (KDException kdException) {
			// Business errors report their own error code; any other exception reports code 8 with
			// the same localized text.
			logger.error(kdException);
			APIUtils.outputErrorMessage(response, kdException.getErrorCode().getCode(), kdException.getMessage());
		}
		catch (Exception ex){
			logger.error(ex);
			APIUtils.outputErrorMessage(response, "8", String.format(ResManager.loadKDString("\u8ba4\u8bc1\u4e0d\u901a\u8fc7\uff0c\u8ba4\u8bc1\u4fe1\u606f\u6709\u8bef\u3002", "APIHandlerFilter_0", BOS_LOGIN, new Object[0]),  ExceptionUtils.getExceptionStackTraceMessage(ex)));
		}

		return result;
	}
}
