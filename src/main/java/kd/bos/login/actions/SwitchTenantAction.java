/*
 * Handles a web request that moves the logged-in user's session to another tenant account. It sets
 * the login language, resolves the account from the request and the tenantId parameter, and checks
 * the cookie session's uid against the userid parameter and a per-tenant property. It then loads
 * ERP user info, creates a new web session and redirects to the index page. A KDException is
 * returned as JSON with its error code; any other exception is logged and answered with code "1"
 * and a localized system-error message.
 */
package kd.bos.login.actions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.NetAddressUtils;

public class SwitchTenantAction {
	private static Log logger = LogFactory.getLog(SwitchTenantAction.class);

	/**
	 * 切换账套
	 *
	 * @throws IOException
	 */
	@Deprecated
	public void switchTenants(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);

		String tenantId = request.getParameter("tenantId");
		String userYzjUid = request.getParameter("userid");
		Account account;
		try {
			// Optional.of throws NullPointerException when tenantId is absent; that reaches the
			// generic catch and yields code "1".
			account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.of(tenantId)).getAccount();
			// 只切换已登录用户自己（会话中的云之家用户ID）
			String globalSessionId = LoginUtils.getKDCookieValue(request);
			// Switching needs a cookie session whose uid attribute equals the userid parameter,
			// and the tenant's bos_svc_forbid_switchTenant property not equal to "true". A missing
			// userid throws NullPointerException here.
			if (globalSessionId != null && userYzjUid.equals(SessionDAOFactory.getSessionDAO(globalSessionId).getAttribute("uid"))
					&& !"true".equals(
					SystemPropertyUtils.getProptyByTenant("bos_svc_forbid_switchTenant", account.getTenantId()))) {
				// A non-numeric userid makes Long.parseLong throw NumberFormatException, handled
				// by the generic catch.
				Map<String, String> mpUser = LoginUserService.getErpUserInfo(account, Long.parseLong(userYzjUid),
						lang.name());
				SessionUtils.createNewSession(request, response, account, LoginLangUtils.getLoginLanguage(request),
						NetAddressUtils.getRemoteHost(request), mpUser, LoginClientEnum.WEB);
				response.sendRedirect("../index.html");
			}
			ActionUtil.writeResponseJson(response, "forbid_switchTenant");
		} catch (KDException ex) {
			ErrorCode code = ex.getErrorCode();
			// The numeric error code is turned into a string so it fits the shared login-response
			// JSON format.
			String resp = getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		} catch (Exception e) {
			logger.error(e);
			String resp = getLoginResponse("1",
					ResManager.loadKDString("系统错误，请联系系统管理员\n", "SwitchTenantAction_0", "bos-login", new Object[0]));
			ActionUtil.writeResponseJson(response, resp);
		}
	}

	/**
	 * 组装登录错误响应的JSON
	 *
	 * @param errCode
	 * @param msg
	 * @return
	 * @throws IOException
	 */
	private static String getLoginResponse(String errCode, String msg) throws IOException {
		return kd.bos.login.utils.LoginUtils.getLoginResponse(errCode, msg);
	}

}
