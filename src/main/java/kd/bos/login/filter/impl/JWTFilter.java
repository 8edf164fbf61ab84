/*
 * Authenticates API requests that carry a JWT when no OpenApiAuth parameter is present. doFilter
 * finds the token in the jwt header for POST or in the jwt query parameter for GET, resolves the
 * account from the request and sets up the ApiContext for the appId. It then passes the token,
 * appId and account id to versifyJWTToken, which asks the shared API auth service with auth type 3
 * and returns its user info. A request that carried a token is marked handled with that user info;
 * errors are written to the response and also mark it handled.
 */
package kd.bos.login.filter.impl;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.util.ExceptionUtils;

/**
 * jwt token 处理处理类
 *
 */
public class JWTFilter implements HandleFilter {

	private static final Log logger = LogFactory.getLog(JWTFilter.class);

	@Override
	public HandleResult doFilter(HttpServletRequest request, HttpServletResponse response, String glableSessoionId)
			throws IOException, ServletException {
		HandleResult result = new HandleResult();
		String authType= LoginUtils.getParamerter(request,"OpenApiAuth");
		if (StringUtils.isNotEmpty(authType)) { //指定了OpenApiAuth的请求不处理
			return  result;
		}

		String path = request.getRequestURI();
		// Here any URI containing "/api/" or "/kapi" counts, anywhere in the path.
		boolean bAPI = Boolean.parseBoolean(request.getHeader("api")) || path.contains("/api/") || path.contains("/kapi");

		try {
			String appId = request.getHeader("appId");
			boolean isNeedHande = false;
			Lang lang = LoginLangUtils.getLoginLanguage(request);
			Account currentCenter = null;
			Map<String, String> cUserInfo = null;
			// POST reads appId and jwt from headers, and creates the ApiContext before
			// verification, so it exists even when the token is rejected.
			if (bAPI && "POST".equalsIgnoreCase(request.getMethod())) {
				String jwtString = request.getHeader("jwt");
				if (StringUtils.isNotEmpty(jwtString)) {
					currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
					ThirdAPIAPPUtils.createApiContext(appId, currentCenter);
					isNeedHande = true;
					cUserInfo = versifyJWTToken(appId, currentCenter.getAccountId(), jwtString);
					result.setAccountId(currentCenter.getAccountId());
				}
			} else if (bAPI && "GET".equalsIgnoreCase(request.getMethod())) {
				// GET takes appId from the query string and creates the ApiContext after the token
				// block, whether or not a jwt was sent.
				appId = request.getParameter("appId");
				String jwtString = request.getParameter("jwt");
				if (StringUtils.isNotEmpty(jwtString)) {
					isNeedHande = true;
					currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
					cUserInfo = versifyJWTToken(appId, currentCenter.getAccountId(), jwtString);
					result.setAccountId(currentCenter.getAccountId());
				}
				ThirdAPIAPPUtils.createApiContext(appId, currentCenter);
			}

			// Only a request that carried a token is claimed; without one the result stays
			// unhandled. Null or empty user info counts as a failed login.
			if (isNeedHande) {
				result.setHandled(true);
				if (cUserInfo == null || cUserInfo.size() < 1) {
					throw new KDException(LoginErrorCode.loginBizException,
							ResManager.loadKDString("\u8ba4\u8bc1\u4e0d\u901a\u8fc7\uff0c\u8ba4\u8bc1\u4fe1\u606f\u6709\u8bef\u3002", "APIHandlerFilter_0", "bos-login", new Object[0]));
				}
				result.setUserInfo(cUserInfo);
				result.setNeedGetUserInfo(false);
				result.setLanguage(lang);
				result.setNeedCreateContext(true);
				result.setLoginClient(LoginClientEnum.API);
				// Type 3 matches what versifyJWTToken sent to the service.
				result.setAuthType("3");
			}
		} catch (KDException e) {
			logger.error(e);
			// After logging, errors mark the result handled and write either the exception's own
			// code or code 8 for unexpected failures.
			result.setHandled(true);
			APIUtils.outputErrorMessage(response, e.getErrorCode().getCode(), e.getMessage());
		} catch (Exception ex) {
			logger.error(ex);
			result.setHandled(true);
			APIUtils.outputErrorMessage(response, "8", String.format(ResManager.loadKDString("\u8ba4\u8bc1\u4e0d\u901a\u8fc7\uff0c\u8ba4\u8bc1\u4fe1\u606f\u6709\u8bef\u3002", "APIHandlerFilter_0","bos-login", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(ex)));
		}

		return result;
	}

	/**
	 * Sets appId on both the JwtInfo and the AuthInfo with type 3. It throws the login business
	 * error if the service rejects the token, and otherwise returns the service's user map, which
	 * doFilter checks for emptiness.
	 */
	private Map<String, String> versifyJWTToken(String appId, String accountIdParameter, String jwtString) {
		JwtInfo<Map<String, String>> jwtInfo = new JwtInfo<Map<String, String>>();
		jwtInfo.setThirdAppNumber(appId);
		jwtInfo.setAccountId(accountIdParameter);
		jwtInfo.setJwt(jwtString);
		AuthInfo<Map<String, String>> authInfo = new AuthInfo<Map<String, String>>();
		authInfo.setJwtInfo(jwtInfo);
		authInfo.setThirdAppNumber(appId);
		authInfo.setAuthType("3");
		AuthResult result = OpenApiServiceManager.getApiAuthService().auth(authInfo);

		if (!result.isStatus()) {
			throw new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("\u8ba4\u8bc1\u4e0d\u901a\u8fc7\uff0c\u8ba4\u8bc1\u4fe1\u606f\u6709\u8bef\u3002", "APIHandlerFilter_0", "bos-login", new Object[0]));
		}

		return result.getUserInfo();
	}

}
