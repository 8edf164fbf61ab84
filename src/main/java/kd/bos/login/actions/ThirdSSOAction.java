/*
 * Handles the callback of a third-party single sign-on. An existing, verified, non-guest KD cookie
 * session goes straight to the redirect. Otherwise the tenant's account is resolved and checked
 * for third-party source support, and its configured SSO plugin bean authenticates the request.
 * The returned user must map to a user of this tenant; then a new web session is created and the
 * browser is sent to the redirect parameter or index.html. Errors become JSON login responses.
 */
package kd.bos.login.actions;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

/**
 * 登录中第三方验证登录
 * 
 *
 */
@Deprecated
public class ThirdSSOAction {
	private static Log logger = LogFactory.getLog(ThirdSSOAction.class);
	
	/**
	 * Scheme prefixes that sendRedirect matches case-insensitively to tell absolute URLs from
	 * paths relative to the context.
	 */
	final String HTTP = "http://";
	final String HTTPS = "https://";

	/**
	 * 第三方认证 回调service，进行单点登录验证，通过单点登录验证之后，则跳转到redirect参数指定的地址或index.html
	 * @throws Exception 
	 */
	@Deprecated
	public void callbackTrdSSO(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);
		
		String tenantNo = request.getParameter("tenantNo");
		// When the parameter is absent, the tenant number falls back to the one the reverse proxy
		// carries in the request.
		if (StringUtils.isEmpty(tenantNo)) {
			tenantNo = RevProxyUtil.getTenantCode(request);
		}

		String sandBoxNo = request.getParameter("sandboxNo");
		if (StringUtils.isEmpty(tenantNo)) {
			sandBoxNo = "";
		}
		try {
			String globalSessionId = null;

			// 从请求的KD cookie中获取SessionId
			if (globalSessionId == null) {
				globalSessionId = LoginUtils.getKDCookieValue(request);
			}

			// 校验session，如果不合法，则globalSessionId = null
			if (!SessionUtils.verifyCookieSession(request, globalSessionId)) {
				globalSessionId = null;
			}

			// 是否游客登录,如果是游客登录，globalSessionId = null
			if (StringUtils.isNotEmpty(globalSessionId)) {
				boolean isGuestUser = LoginUtils.isGuestUser(null, globalSessionId);
				if (isGuestUser) {
					globalSessionId = null;
				}
			}
			
			// 如果 SessionId 不为空，则直接跳转
			if (StringUtils.isNotEmpty(globalSessionId)) {
				sendRedirect(request, response); // 本地验证跳转，验证之后
				return;
			}
			
			// Without a tenant number, nothing is written to the response and the method returns
			// silently.
			if (StringUtils.isEmpty(tenantNo)) {
				return;
			}
			Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request,
					Optional.of(tenantNo)).getAccount();
			String plugin = currentCenter.getSsoPlugin();

			// Also returns silently when the data center's source types do not include the
			// third-party type.
			if (!LoginUtils.hasPrevilige(AccountType.ThridParty.toString(),
					currentCenter.getAllSourceTypes())) { // 验证当前数据中心是否支持
				return;
			}

			/**
			 * 先根据配置的第三方认证插件验证
			 */
			ThirdSSOAuthHandler sso = (ThirdSSOAuthHandler) BeanUtils.getBean(plugin);
			UserAuthResult uar = sso.getTrdSSOAuth(request, response);
			
			/**
			 * 来自第三方登录的用户，必须是本租户存在的。这里对用户进行查询
			 */
			Map<String, String> userInfo = null;
			// String.valueOf turns a null user into the text "null" instead of failing here.
			String user = String.valueOf(uar.getUser());
			userInfo = LoginUtils.getUserInfoByUserResult(lang, currentCenter, uar, user);
			// A missing map, or a success value of "0" in any case, means the user does not exist
			// in this tenant; this is reported with error code "1".
			if (userInfo == null || "0".equalsIgnoreCase(userInfo.get("success"))) {
				throw new KDException(new ErrorCode("1",
						ResManager.loadKDString("您的账号在系统中不存在。", "ThirdSSOAction_0", "bos-login", new Object[0])), new Object[0]);
			}
			
			// 创建一个新的Session
			SessionUtils.createNewSession(request,response, currentCenter, lang, NetAddressUtils.getRemoteHost(request), userInfo,
					LoginClientEnum.WEB);
			sendRedirect(request,response);
			return;
		} catch (KDException ex) {
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()) , ex.getMessage());
			ActionUtil.writeResponseJson(response, resp);
			return;
		} catch (Exception e) {
			logger.error(e);
			String resp = LoginUtils.getLoginResponse("1", ResManager.loadKDString("系统错误，请联系系统管理员\n", "ThirdSSOAction_1", "bos-login", new Object[0]));
			ActionUtil.writeResponseJson(response, resp);
			return;
		}
	}
	
	/**
	 * 本地认证跳转，验证之后
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void sendRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// 如果第三方登陆时没有指定 redirect 参数，则跳转到默认画面
		String reqRedirectUrl = request.getParameter("redirect");
		if (StringUtils.isEmpty(reqRedirectUrl)) {
			reqRedirectUrl = "index.html";
		} else {
			reqRedirectUrl = URLUtils.buildRedirectUrl(reqRedirectUrl);
		}
		String redirectUrl = reqRedirectUrl;
		if (null != redirectUrl && (redirectUrl.toLowerCase(Locale.ENGLISH).startsWith(HTTP)
				|| redirectUrl.toLowerCase(Locale.ENGLISH).startsWith(HTTPS))) {
			redirectUrl = reqRedirectUrl;
		} else {
			redirectUrl = RevProxyUtil.getURLContextPath(request) + reqRedirectUrl;
		}

		// The redirect is sent only when LoginUtils accepts the URL as belonging to this
		// environment; otherwise the response gets no redirect.
		if (LoginUtils.isSelfEnvironment(redirectUrl, request, response)) {
			response.sendRedirect(redirectUrl);
		}
	}

}
