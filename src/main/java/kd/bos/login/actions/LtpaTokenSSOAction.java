/*
 * Handles an LTPA single sign-on request: it reads token, redirect, user and the tenant code from
 * the request, verifies the token against the account resolved from that request, looks the user
 * up by phone, creates a session and redirects. A token that fails verification only redirects,
 * with no session, while thrown errors end as a JSON body built by getLptaResponse.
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
import kd.bos.login.api.APILoginError;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.sso.LtpaTokenManager;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

/**
* ltpa登录
**/
public class LtpaTokenSSOAction {
    // bos-login模块id
    private static final String BOS_LOGIN = "bos-login";

    private static Log logger = LogFactory.getLog(LtpaTokenSSOAction.class);

    //LTPA异常:用户未同步错误代码
	private static final String LTPALOGINERR_NO_USER = "1";

	//LTPA异常:认证码错误代码
	private static final String LTPALOGINERR_TOKEN_UNVALID = "2";

	//LTPA异常:http参数错误错误代码
	private static final String LTPALOGINERR_PARA_UNVALID = "3";

    /**
 	 * LPTA登陆
 	 *
 	 * @param request
 	 * @param response
 	 * @throws IOException
 	 */
 	public void ltpaTokenLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
 		// 设置语言
		Lang lang = LoginLangUtils.getLoginLanguage(request);
		// Stores the language resolved from the request so later calls in this request can use it.
		LoginLangUtils.setLang(lang);
 		String token = request.getParameter("token");
 		// 登录成功跳转页面
 		String redirect = request.getParameter("redirect");
 		// 用户（按手机号查询）
 		String user = request.getParameter("user");
 		// 租户信息
 		String tenantId = RevProxyUtil.getTenantCode(request);
 		try {
 			// 参数不完整
 			if (StringUtils.isEmpty(token) || StringUtils.isBlank(redirect) || StringUtils.isEmpty(user)
 					|| StringUtils.isBlank(tenantId) || !LoginUtils.isSelfEnvironment(redirect, request)) {
 				throw new KDException(new ErrorCode("LTPALOGINERR_PARA_UNVALID",
 						ResManager.loadKDString("Http请求的参数无效。", "LtpaTokenSSOAction_0", BOS_LOGIN)));
 			}
 			// 根据请求获取账套信息
 			Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
 			// Verification needs the account, the token and the user together.
 			boolean tokenOK = LtpaTokenManager.verifyToken(currentCenter,token, user);
 			// 没有校验成功，跳转到目标页面
 			if (!tokenOK) {
				// A failed check sends the browser on to redirect without a session and without an
				// error body.
				response.sendRedirect(redirect);
 				return;
 			}

 			// 获取用户信息
			Map<String, String> userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, user, lang.name());

 			// An empty result means no user matched the phone number.
 			if (userInfo.size() <= 0) {
 				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
 						new Object[]{ResManager.loadKDString("用户不存在，请联系系统管理员进行人员同步。", "LtpaTokenSSOAction_5", BOS_LOGIN)});
 			}
 			// A non-empty map can still lack "fid", so the id is checked separately.
 			String userId = userInfo.get("fid");		
			if (StringUtils.isEmpty(userId)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[]{ResManager.loadKDString("参数错误，用户不存在。", "LtpaTokenSSOAction_2", BOS_LOGIN)});
			}

 			// 创建会话
 			SessionUtils.createNewSession(request, response, currentCenter,  LoginLangUtils.getLoginLanguage(request), NetAddressUtils.getRemoteHost(request), userInfo, LoginClientEnum.API);

 			response.sendRedirect(redirect);

 		} catch (KDException ex) {
 			// The error_code written is the exception's ErrorCode value; a parameter failure, for
 			// example, reports "LTPALOGINERR_PARA_UNVALID" with its message.
 			logger.error(ex);
 			ErrorCode code = ex.getErrorCode();

 			String resp = getLptaResponse(false, String.valueOf(code.getCode()), ex.getMessage());
 			ActionUtil.writeResponseJson(response, resp);
 		} catch (Exception e) {
 			logger.error(e);
 			// Any other exception is reported with code "2" and a generic message.
 			String resp = getLptaResponse(false, LTPALOGINERR_TOKEN_UNVALID, ResManager.loadKDString("系统错误，请联系系统管理员\n", "LtpaTokenSSOAction_6", BOS_LOGIN));
 			ActionUtil.writeResponseJson(response, resp);
 		}
 	}

 	/**
 	 * Builds the JSON error body with success, error_code and error_desc keys; every caller here
 	 * passes false.
 	 */
 	private static String getLptaResponse(boolean succeed, String errCode, String errDesc) throws IOException {
 		Map<String, Object> LptaEx = new HashMap<String, Object>();
 		LptaEx.put("success", succeed);
 		LptaEx.put("error_code", errCode);
 		LptaEx.put("error_desc", errDesc);
 		return JSONUtils.toString(LptaEx);
 	}
}
