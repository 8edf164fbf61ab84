/*
 * Logs a user in from a light-app launch by exchanging the ticket for a user and opening a session
 * for them. It first resolves the tenant account from the request and asks
 * YunzhijiaPcdTicketService for the app context that the ticket maps to. Next it looks up the ERP
 * user from the context's mobile value. On a match it creates a mobile-client session and
 * redirects; with no match it writes an alert. Any exception is logged, and the login page is
 * shown instead.
 */
package kd.bos.login.yzjprivate.lightapp.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.filter.LoginManage;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.utils.ValidationUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.yunzhijia.LightAppLogin;
import kd.bos.login.yzjprivate.lightapp.AppContext;
import kd.bos.login.yzjprivate.lightapp.YunzhijiaPcdTicketService;
import kd.bos.util.DisCardUtil;
import kd.bos.util.NetAddressUtils;

public class YzjpcdLightAppLoginImpl implements LightAppLogin{

	private static Log logger = LogFactory.getLog(YzjpcdLightAppLoginImpl.class);
	private LoginManage loginManage = new LoginManage();

	@Override
	public void lightAppLogin(HttpServletRequest request, HttpServletResponse response, String reqTenantNo, String appId,
			String ticket) {
		try {
			Lang lang = LoginLangUtils.getLoginLanguage(request);
			Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request,
					Optional.of(reqTenantNo)).getAccount();
			AppContext appCtx = YunzhijiaPcdTicketService.getContextByTicket(currentCenter.getTenantId(), appId, ticket);
			if (appCtx == null){
				// A null context ends the request here without writing anything to the response.
				return;
			}
			currentCenter.getTenantId();
			Map<String, String> user = null;
			String mobileNo = appCtx.getMobile();
			// The mobile value is looked up as a phone number only when it validates as one;
			// otherwise the same value is treated as a user name.
			if(ValidationUtils.isPhone(mobileNo)){
				user = LoginUserService.getErpUserInfoByPhone(currentCenter, mobileNo, lang.name());
			}
			else{
				user = LoginUserService.getErpUserInfoByUserName(currentCenter, mobileNo, lang.name());
			}
			// An empty user map counts as no match, the same as null, and leads to the not-synced
			// alert.
			if(user != null && user.size() > 0){
				// The app id and ticket are stored with the new session under the keys yzjAppId
				// and yzjAppTicket.
				Map<String, String> YzjAppInfo = new HashMap<String, String>();
				YzjAppInfo.put("yzjAppId", appId);
				YzjAppInfo.put("yzjAppTicket", ticket);
				SessionUtils.createNewSession(request, response, currentCenter, lang, NetAddressUtils.getRemoteHost(request), user, YzjAppInfo, LoginClientEnum.MOBILE);
				String redirectMe = URLUtils.buildRedirectUrl(request);
				String encodedUrl = response.encodeRedirectURL(response.encodeRedirectURL(redirectMe));//将sessionId 添加到url中
				// When the check rejects the URL, no redirect is sent and the response is left
				// unwritten.
				if(LoginUtils.isSelfEnvironment(encodedUrl,request,response)){//防止攻击
					response.sendRedirect(encodedUrl);
				}
			}else{
				String sMsg = ResManager.loadKDString("账号未同步，请联系管理员进行账号同步。", "YzjpcdLightAppLoginImpl_0", "bos-login");
				HttpUtils.webAlert(response, sMsg);
			}
		} catch (Exception ex) {
			logger.info(ex.getMessage());
			try {
				// If showing the login page itself fails with an IOException, that error is
				// dropped.
				loginManage.showLoginPage(request, response);
			} catch (IOException e1) {
				DisCardUtil.discard();
			}
		} 
	}

}
