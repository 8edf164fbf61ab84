/*
 * Logs a user in from a light app ticket. The ticket and app id are resolved to an app context, an
 * account center is chosen, and the ERP user is looked up by the context's openid. If a verifier
 * list is configured, each verifier must pass. A session is then created and the browser is
 * redirected. Known failures are shown as a web alert, and any exception falls back to the login
 * page.
 */
package kd.bos.login.yunzhijia.lightapp.impl;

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
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.verfiy.BaseVerifier;
import kd.bos.login.verfiy.VerifyEnum;
import kd.bos.login.verfiy.VerifyResult;
import kd.bos.login.yunzhijia.LightAppLogin;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;
import kd.bos.util.DisCardUtil;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

public class YunzhijiaLightAppLoginImpl implements LightAppLogin {
	private static final String BOS_LOGIN = "bos-login";
	private Log logger = LogFactory.getLog(YunzhijiaLightAppLoginImpl.class);

	private static final String LOGIN_VERIFY = "login_verfiers";
	private static final String LOGIN_ADDR = "/login.do";
	private static final String ACCOUNT_ID = "accountId";

	/**
	 * Used only by the exception path to show the login page.
	 */
	private LoginManage loginManage = new LoginManage();

	@Override
	public void lightAppLogin(HttpServletRequest request, HttpServletResponse response, String reqTenantNo,
			String appId, String ticket) {
		try {
			Lang lang = LoginLangUtils.getLoginLanguage(request);
			// An unresolved ticket ends the call without writing anything to the response.
			YunzhijiaAppContext appCtx = YunzhijiaTicketService.getContextByTicket(ticket, appId);
			if (appCtx == null) {
				return;
			}
			final Account currentCenter;
			// With no tenant number, the account is found by the context's eid. Otherwise it is
			// built from the request plus the given tenant number. A null account leads to the "no
			// work circle" alert.
			if (StringUtils.isEmpty(reqTenantNo)) {
				currentCenter = LoginAccountFactory.createInstanceByEid(appCtx.getEid()).getAccount();
			} else {
				currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.of(reqTenantNo))
						.getAccount();
			}

			if (currentCenter != null) {
				Map<String, String> user = LoginUserService.getErpUserInfo(currentCenter, appCtx.getOpenid(),
						lang.name());
				// The lookup counts as found only when "success" equals "1", ignoring case; any
				// other value gives the "account not synced" alert.
				if ("1".equalsIgnoreCase(user.get("success"))) {
					// The system property holds comma-separated verifier class names. If it is
					// absent or empty, the verification block is skipped entirely.
					String allVerifies = System.getProperty(LOGIN_VERIFY);
					if (!org.apache.commons.lang.StringUtils.isEmpty(allVerifies)) {
						// The keys are VerifyEnum constants and the values are copied from the
						// user lookup map. The appNumber request parameter is added under APP_ID
						// and may be null.
						Map<Object, String> systemParameters = new HashMap<Object, String>();
						systemParameters.put(VerifyEnum.DB_DRIVER, user.get("db_driver"));
						systemParameters.put(VerifyEnum.DB_URL, user.get("db_url"));
						systemParameters.put(VerifyEnum.E_ID, user.get("feid"));
						systemParameters.put(VerifyEnum.USER_ID, user.get("fid"));
						systemParameters.put(VerifyEnum.OPEN_ID, user.get("fopenid"));
						systemParameters.put(VerifyEnum.ORGNIZATION_ID, user.get("forgid"));
						systemParameters.put(VerifyEnum.USER_TYPE, user.get("userType"));
						systemParameters.put(VerifyEnum.TRUE_NAME, user.get("ftruename"));
						systemParameters.put(VerifyEnum.PHONE, user.get("fphone"));
						// 应用id
						String appNumber = request.getParameter("appNumber");
						systemParameters.put(VerifyEnum.APP_ID, appNumber);
						logger.info("appNumber=" + appNumber);
						boolean isSuccess = false;
						String errorMessage = "";
						logger.info("LOGIN_VERIFY=" + allVerifies);
						String[] verifiers = allVerifies.split(",");
						// Verifiers run in list order and each is instantiated by reflection. For
						// "A,B", if A fails then B is never loaded. A class that cannot be loaded
						// throws outside the inner try, so it reaches the outer catch and the
						// login page.
						for (String verify : verifiers) {
							BaseVerifier verifier = (BaseVerifier) Class.forName(verify).newInstance();

							try {
								VerifyResult result = verifier.verify(systemParameters, request.getParameterMap(),
										currentCenter);
								isSuccess = result.isSucceed();
								errorMessage = result.getErrorMessage();
								if (!isSuccess) {
									break;
								}
							} catch (Exception e) {
								logger.error(e);
								isSuccess = false;
								errorMessage = ResManager.loadKDString("系统错误，请联系系统管理员。",
										"YunzhijiaLightAppLoginImpl_0", "bos-login", new Object[0]);
								break;
							}

						}
						// The alert shows the message of the last verifier that ran, which is the
						// failing one.
						if (!isSuccess) {
							HttpUtils.webAlert(response, errorMessage);
							return;
						} else {
							logger.info("verified result=" + isSuccess);
						}
					}

					// 创建session
					Map<String, String> YzjAppInfo = new HashMap<String, String>();
					YzjAppInfo.put("yzjAppId", appId);
					YzjAppInfo.put("yzjAppTicket", ticket);
					request.getParameter(ACCOUNT_ID);
					kd.bos.login.utils.SessionUtils.createNewSession(request, response, currentCenter, lang,
							NetAddressUtils.getRemoteHost(request), user, YzjAppInfo, LoginClientEnum.MOBILE);
					String redirectMe = URLUtils.buildRedirectUrl(request);
					String encodedUrl = response.encodeRedirectURL(response.encodeRedirectURL(redirectMe));
					response.sendRedirect(encodedUrl);
				} else {
					String sMsg = ResManager.loadKDString("账号未同步，请联系管理员进行账号同步。",
							"YunzhijiaLightAppLoginImpl_1", "bos-login", new Object[0]);
					HttpUtils.webAlert(response, sMsg);
				}
			} else {
				String sMsg = ResManager.loadKDString("该租户没有开通工作圈，请联系管理员。",
						"YunzhijiaLightAppLoginImpl_2", "bos-login", new Object[0]);
				HttpUtils.webAlert(response, sMsg);
			}
		} catch (Exception ex) {
			logger.info(ex.getMessage());
			try {
				loginManage.showLoginPage(request, response);
			} catch (IOException e) {
				DisCardUtil.discard();
			}
			return;
		}
	}
}
