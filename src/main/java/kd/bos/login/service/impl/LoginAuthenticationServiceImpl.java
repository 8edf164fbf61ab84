/*
 * Issues short-lived authorization codes for logged-in users and attaches them to a redirect
 * address. generateRedirectURL reads the target from redirect_uri or redirect and resolves the
 * app_client_id. It accepts the target only when its host matches a domain registered for that app
 * with the open API auth service. It then takes the userId from the session and calls
 * generateAuthorizaCode, which caches a random code against that user for five minutes. Failures
 * are reported through a "message" entry in the returned map rather than by exceptions.
 */
package kd.bos.login.service.impl;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.service.ILoginAuthenticationService;
import kd.bos.openapi.base.security.api.impl.OpenApiAuthServiceImpl;
import kd.bos.openapi.security.auth.OpenApiAuthService;
import kd.bos.openapi.security.model.SsoIpInfoDto;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName LoginAuthenticationServiceImpl
 * @Description 针对业务系统登录具体实现权限服务
 */
public class LoginAuthenticationServiceImpl implements ILoginAuthenticationService {

	private LoginCacheService cacheService = new LoginCacheService();
	private static Log logger = LogFactory.getLog(LoginAuthenticationServiceImpl.class);
	private OpenApiAuthService openApiAuthService = new OpenApiAuthServiceImpl();

	@Override
	public Map<String, Object> generateRedirectURL(HttpServletRequest servletRequest, Account currentCenter,
			String sessionId) {
		Map<String, Object> result = new HashMap<>(8);
		try {
			String redirectUri = servletRequest.getParameter("redirect_uri");
			if (StringUtils.isBlank(redirectUri)) {
				redirectUri = servletRequest.getParameter("redirect");
			}
			if (StringUtils.isBlank(redirectUri)) {
				result.put("message", "redirect is null");
				return result;
			}
			// Decoding happens before both the app_client_id lookup and the domain check, so an
			// encoded query inside the parameter is searched in readable form.
			redirectUri = URLDecoder.decode(redirectUri, "UTF-8");
			String appId = servletRequest.getParameter("app_client_id");
			// 如果无法匹配app_client_id随参数直接取，从redicrectUri里面取
			if (StringUtils.isBlank(appId) && redirectUri.contains("app_client_id=")) {
				appId = getParam(redirectUri, "app_client_id=");
			}
			if (StringUtils.isBlank(appId)) {
				result.put("message", "app_client_id is null");
				return result;
			}
			if (!this.checkReliableRedirect(appId, redirectUri)) {
				result.put("message", ResManager.loadKDString("redirect非可信跳转地址。",
						"LoginAuthenticationServiceImpl_1", "bos-login", new Object[0]));
				return result;
			}
			SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
			String userId = sessionDAO.getAttribute("userId");
			// This replaces the map built so far. Only an errorCode of "0" leads to a redirectUri;
			// otherwise the caller receives the code generator's message.
			result = generateAuthorizaCode(servletRequest, currentCenter, userId);
			if (result != null && "0".equals(result.get("errorCode"))) {
				if (redirectUri.contains("?")) {
					redirectUri = redirectUri + "&code=";
				} else {
					redirectUri = redirectUri + "?code=";
				}
				redirectUri = redirectUri + result.get("code");
				result.put("redirectUri", redirectUri);
			}
		} catch (Exception e) {
			// Any exception, including one from decoding or the session lookup, becomes a message
			// entry and is logged at info level, so the method itself does not throw.
			result.put("message", e.getMessage());
			logger.info("kd.bos.login.service.impl.LoginAuthenticationServiceImpl.generateRedirectURL#error", e);
		}
		return result;
	}

	private boolean checkReliableRedirect(String appId, String redirectUri) {
		if (StringUtils.isBlank(redirectUri)) {
			return false;
		}
		if (redirectUri.startsWith("https://")) {
			int length = "https://".length();
			redirectUri = redirectUri.substring(length);
		} else if (redirectUri.startsWith("http://")) {
			int length = "http://".length();
			redirectUri = redirectUri.substring(length);
		}

		List<SsoIpInfoDto> list = this.openApiAuthService.findSsoIpInfoByThirdAppNum(appId);
		for (SsoIpInfoDto ssoIpInfoDto : list) {
			if (redirectUri.split("/")[0].equals(ssoIpInfoDto.getDomainIp())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Map<String, Object> generateAuthorizaCode(HttpServletRequest servletRequest, Account currentCenter,
			String userId) {
		Map<String, Object> result = new HashMap<>(8);
		// 会话过期不处理
		if (StringUtils.isBlank(userId)) {
			result.put("message", "session is invalid");
			return result;
		}
		// The 64-character code is the cache key and the userId is its value, so looking up the
		// code within 300 seconds yields the user id.
		String code = kd.bos.login.utils.StringUtils.randomWord(64);
		// 默认授权码5分钟
		this.cacheService.put(code, userId, 300, TimeUnit.SECONDS);
		result.put("errorCode", "0");
		result.put("code", code);
		return result;
	}

	@Override
	public Map<String, Object> initThirdAppsConfig(String opType, String thirdAppsConfigData) {
		return null;
	}

	private String getParam(String redirect, String paramPrefix) {
		String param = null;
		param = redirect.substring(redirect.indexOf(paramPrefix));
		if (param.indexOf("&") >= 1) {
			param = param.substring(0, param.indexOf("&"));
		}
		param = param.substring(param.indexOf("=") + 1);
		return param;
	}
}
