/*
 * Serves the login page's HTTP actions: password login for ordinary users and for the MC console,
 * QR-code and third-party scan login, follow-up confirmation calls, and small helper endpoints
 * such as verify codes, phone checks and country codes. A password login in login passes a fixed
 * chain of checks (user lookup, IP control, lock, captcha or factor code, plugin authentication,
 * password rules) and then hands the authenticated result to loginFromDefaultTenant, which creates
 * the session and writes the JSON reply. When a step needs the user to confirm something,
 * beforeLoginCheck or checkSessionLimit caches a comma-separated login record with a random code
 * and replies with a tip code instead of logging in. The client then calls login again with
 * isKickedOut or temporaryLogin, and continueToLogin sends that call to directLogin, which
 * finishes the login from the cached record. Business failures travel as KDException and each
 * public entry point turns them into a JSON error reply.
 */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.PrivateCloudModel;
import kd.bos.login.emun.AccountType;
import kd.bos.login.emun.TipTypeEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.LoginAuthResult;
import kd.bos.login.service.ILoginAuthenticationService;
import kd.bos.login.service.apps.ThirdAppsService;
import kd.bos.login.service.apps.impl.ThirdAppsServiceImpl;
import kd.bos.login.service.impl.LoginAuthenticationServiceImpl;
import kd.bos.login.service.session.SessionService;
import kd.bos.login.service.session.SessionServiceFactory;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.thirdauth.LoginUserAuth;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.thirdauth.app.qrcode.ScanEnum;
import kd.bos.login.thirdauth.app.qrcode.ScanStrategy;
import kd.bos.login.thirdauth.app.qrcode.ScanStrategyContext;
import kd.bos.login.thirdauth.app.qrcode.factory.ScanStrategyFactory;
import kd.bos.login.thirdauth.app.qrcode.service.WxWorkConfigService;
import kd.bos.login.thirdauth.app.tencent.WxqyhUtils;
import kd.bos.login.thirdauth.impl.LdapLoginAuth;
import kd.bos.login.thirdauth.impl.MCLoginAuth;
import kd.bos.login.thirdauth.impl.SelfCreateAuth;
import kd.bos.login.thirdauth.impl.YzjPrvCloudAuth;
import kd.bos.login.thirdauth.impl.YzjPubCloudAuth;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.IpControlService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.MCLoginUserService;
import kd.bos.login.user.PrivacyPolicyService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.AdminUtils;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.HttpClientUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.utils.account.LoginAccount;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.login.yunzhijia.YZJSpecialUtils;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;
import kd.bos.login.yunzhijia.qrcode.YzjQRCodeService;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.DisCardUtil;
import kd.bos.util.EncryptUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.codec.binary.Base64;

/**
 * Instances hold their own service references, while the thread pool, logger, plugin class names
 * and cache constants are static and shared by every instance.
 */
public class LoginAction {

	/**
	 * Request parameter names, JSON reply keys and resource-bundle names reused by the handlers
	 * below; ERRORCODE, SUCCESS, MESSAGE and DESCRIPTION are the keys written into JSON replies.
	 */
	private static final String HCODE_TOKEN = "token";
	private static final String UTF_8 = "UTF-8";
	private static final String ACCOUNT_ID = "accountId";
	private static final String BOS_LOGIN = "bos-login";
	private static final String LOGIN_ACTION_0 = "LoginAction_0";
	private static final String FORGID = "forgid";
	private static final String ERRORCODE = "errorcode";
	private static final String SUCCESS = "success";
	private static final String MESSAGE = "message";
	private static final String FTRUENAME = "ftruename";
	private static final String INDEX_HTML = "index.html";
	private static final String TICKET = "ticket";
	private static final String KEY_DATA = "KeyData";
	private static final String FORM_ID = "formId";
	private static final String SCANTYPE = "scantype";
	private static final String USERNAME = "username";
	private static final String DESCRIPTION = "description";
	/**
	 * Cache type under which setRedirectCache keeps the page to open after a scan login, one entry
	 * per scan token.
	 */
	private static final String QR_REDIRECT_URL = "QR_redirect_url";

	/**
	 * Cached thread pool with bounds 1 and 5; within this class it is used only by
	 * updateUserLoginIpByUserId to run the IP update off the request thread.
	 */
	private static ThreadPool pool = ThreadPools.newCachedThreadPool("loginAction_login", 1, 5);

	private static Log logger = LogFactory.getLog(LoginAction.class);

	/**
	 * Full class names of the authentication plugins; getLoginUserAuth and loginByMC pass them to
	 * BeanUtils.getBean as lookup keys, so they stay in step with the classes themselves.
	 */
	private static final String PLUGIN_YUNZHIJIA = YzjPubCloudAuth.class.getName();

	private static final String PLUGIN_YUNZHIJIA_PRIVATE = YzjPrvCloudAuth.class.getName();

	private static final String PLUGIN_SELF = SelfCreateAuth.class.getName();

	private static final String PLUGIN_MC = MCLoginAuth.class.getName();

	private static final String PLUGIN_LDAP = LdapLoginAuth.class.getName();

	private final ThirdAppsService thirdAppsService = new ThirdAppsServiceImpl();

	/**
	 * Default implementation used by loginFromDefaultTenant to build an authorization-code
	 * redirect; customLoginAuth and authorize create their own local service instances instead of
	 * using this field.
	 */
	private ILoginAuthenticationService loginAuthenticationService = new LoginAuthenticationServiceImpl();

	/**
	 * Lifetime argument for private-cloud QR tokens in privateQRLogin; the same number is returned
	 * to the client as the "interval" value. YES and NO are the string flags cached and returned
	 * there.
	 */
	private static int EXPIRE_TIME = 60;
	private static String YES = "1";
	private static String NO = "0";

	/**
	 * DB_NO is the default organisation id "0" when user info lacks forgid; DB_YES is the "1"
	 * value of isKickedOut and the default needverifycode flag.
	 */
	private static final String DB_NO = "0";
	private static final String DB_YES = "1";

	/**
	 * Serves both as the cache type for records written by checkSessionLimit and, in directLogin,
	 * as the cache type read back; such records live for 30 units of the cache lifetime argument.
	 */
	private static final String KICKED_OUT_KEY = "isKickedOut";
	private static final int KICKED_OUT_EXPIRE_TIME = 30;

	/**
	 * Session service used by loginFromDefaultTenant to create the login session for ordinary
	 * password and follow-up logins.
	 */
	private SessionService sessionService = SessionServiceFactory.createSessionService();

	/**
	 * Reads the private-cloud settings from JVM system properties named after the tenant, e.g.
	 * tenant t1 reads t1_mid, t1_appid, t1_securet, t1_XtHost and t1_WBHost; an unset property
	 * leaves that field null.
	 */
	private PrivateCloudModel getPrivateConfig(String tenant) {
		PrivateCloudModel model = null;
		model = new PrivateCloudModel();
		model.setMid(System.getProperty(tenant + "_mid"));
		model.setAppId(System.getProperty(tenant + "_appid"));
		model.setSecuret(System.getProperty(tenant + "_securet"));
		model.setXtHost(System.getProperty(tenant + "_XtHost"));
		model.setWbHost(System.getProperty(tenant + "_WBHost"));
		return model;
	}

	/**
	 * 扫描二维码登陆，生成私有云扫码登录的二维码图片。
	 *
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void getQRCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String mid = "";
		String appId = "";
		// Without a scan token, or without a tenant code from the reverse-proxy helper, the method
		// returns with an empty body, so the client receives no image.
		String token = request.getParameter(HCODE_TOKEN);
		if (StringUtils.isEmpty(token)) {
			return;
		}

		String tenantAlias = RevProxyUtil.getTenantCode(request);
		if (StringUtils.isEmpty(tenantAlias)) {
			return;
		}
		// mid and appid come from the tenant's system properties; when unset, StringBuilder
		// appends the text null into the URL.
		PrivateCloudModel model = getPrivateConfig(tenantAlias);
		mid = model.getMid();
		appId = model.getAppId();
		StringBuilder urlBF = getPrefix(request);
		// The QR code encodes the scan callback, e.g. context path /ierp/, mid M1, appid A1 and
		// token T1 give /ierp/auth/updateLoginStatus.do?mid=M1&appid=A1&token=T1.
		urlBF.append("auth/updateLoginStatus.do?mid=").append(mid).append("&appid=").append(appId).append("&token=").append(token);

		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder("urlBF=");
			sb.append(urlBF);
			logger.debug(sb.toString());
		}
		// UTF-8 character set for the encoded text and a margin of 0, so the 200 by 200 PNG
		// written to the response has no blank border.
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
		hints.put(EncodeHintType.CHARACTER_SET, UTF_8);
		hints.put(EncodeHintType.MARGIN, "0");
		BitMatrix bitMatrix = null;
		try {
			bitMatrix = new MultiFormatWriter().encode(urlBF.toString(), BarcodeFormat.QR_CODE, 200, 200, hints);
		} catch (WriterException e) {
			logger.error(e);
		}
		MatrixToImageWriter.writeToStream(bitMatrix, "png", response.getOutputStream());
	}

	/**
	 * 扫描二维码登陆，获取第三方渠道（云之家、企业微信）的二维码的请求URL地址。
	 *
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void getQRURL(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// 登录页语言包传入前端
		final Lang lang = LoginLangUtils.getLoginLanguage(request);
		// The login-page language is resolved and set first so that every later step of this
		// request sees the same language.
		LoginLangUtils.setLang(lang);

		String token = request.getParameter(HCODE_TOKEN);
		try {
			if (StringUtils.isEmpty(token)) {
				return;
			}
			String scanType = request.getParameter(SCANTYPE);
			// Only scan types known to ScanEnum cache the QRcodeRedirect parameter under the
			// token; setRedirectCache itself skips empty tokens or URLs.
			if(ScanEnum.isExist(scanType)){
				setRedirectCache(token,request.getParameter("QRcodeRedirect"));
			}

			// The WEIXIN_WORK branch delegates URL building to getThirdAppScanCodeUrl, which
			// returns null when the tenant code or the WxWork configuration is missing.
			if (ScanEnum.WEIXIN_WORK.getValue().equals(scanType)) { //企业微信扫码登录
				String redirectUrl = getThirdAppScanCodeUrl(request);
				Map<String, Object> result = new HashMap<>(16);
				if (kd.bos.util.StringUtils.isNotEmpty(redirectUrl)) {
					result.put("redirectUrl", redirectUrl);
				} else {
					// Both description keys get the same localized text; errorcode "1" marks the
					// failure, while a successful reply carries only redirectUrl and no errorcode.
					result.put(DESCRIPTION + "_cn", ResManager.loadKDString("请检查企业微信扫码登录配置。", "LoginAction_52", BOS_LOGIN, new Object[0]));
					result.put(DESCRIPTION, ResManager.loadKDString("请检查企业微信扫码登录配置。", "LoginAction_52", BOS_LOGIN, new Object[0]));
					result.put(ERRORCODE, "1");
				}
				ActionUtil.writeResponseJson(response, JSONUtils.toString(result));
			} else if (ScanEnum.CLOUD_HUB.getValue().equals(scanType)) {
				LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty());
				String accountIdParameter = loginAccount.getAccountId();
				StringBuilder urlBF = getPrefix(request);
				urlBF.append("auth/updateLoginStatus.do?").append("token=").append(token);
				//登录页语言包传入前端
				String language = request.getParameter("language");
				// The language parameter is appended as received; when it is absent, the text null
				// is appended to both the callback and the lang parameter.
				urlBF.append("&language=").append(language);
				if(StringUtils.isNotEmpty(accountIdParameter)){
					urlBF.append("&accountId=").append(accountIdParameter);
				}
				if (logger.isDebugEnabled()) {
					StringBuilder sb = new StringBuilder("urlBF=");
					sb.append(urlBF);
					logger.debug(sb.toString());
				}
				Map<String, Object> returnMap = new HashMap<>();
				Account currentCenter = loginAccount.getAccount();
				StringBuilder sb = new StringBuilder();
				// Accounts that have YzjPrivateCloud among their source types use the two-argument
				// getQRCodeURL with false; all other accounts use the single-argument form.
				if (LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(), currentCenter.getAllSourceTypes())) {
					sb.append(YunzhijiaTicketService.getQRCodeURL(loginAccount.getTenantId(), false));
				} else {
					sb.append(YunzhijiaTicketService.getQRCodeURL(loginAccount.getTenantId()));
				}

				sb.append("&state=STATE");
				// The callback is URL-encoded once with UTF-8, so its own ? and & stay inside
				// redirect_uri instead of splitting the outer query string.
				sb.append("&redirect_uri=").append(URLEncoder.encode(urlBF.toString(), UTF_8));
				//登录页语言包传入前端
				sb.append("&lang=").append(language);
				returnMap.put("redirectUrl", sb.toString());
				String sJson = JSONUtils.toString(returnMap);
				ActionUtil.writeResponseJson(response, sJson);
			}
		} catch (KDException ex) {
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			logger.info(resp);
			ActionUtil.writeResponseJson(response, resp);
		} catch (Exception e) {
			logger.error(e);
			KDException kdEx = new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString("系统错误，请联系系统管理员。", LOGIN_ACTION_0, BOS_LOGIN, new Object[0]));
			String resp = LoginUtils.getLoginResponse(String.valueOf(kdEx.getErrorCode().getCode()), kdEx.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		}
	}

	/**
	 * 缓存第三方登录成功页面的重定向地址。
	 * @param key
	 * @param url
	 */
	private void setRedirectCache(String key,String url) {
		// An empty key or URL only logs both values and caches nothing, so the scan login later
		// has no stored redirect for that token.
		if(StringUtils.isEmpty(key) || StringUtils.isEmpty(url)){
			logger.info(String.format("setRedirectCache, key:%s, url:%s", key, url));
			return;
		}
		try {
			// The redirect arrives URL-encoded and is decoded once before caching; if decoding
			// throws, the raw value is cached unchanged.
			url = URLDecoder.decode(url, UTF_8);
		} catch (UnsupportedEncodingException e) {
			logger.error(e);
		}
		// Stored under the QR_REDIRECT_URL cache type, keyed by the scan token, with a lifetime
		// argument of 600.
		CacheLoginData.setAttribute(QR_REDIRECT_URL,key,url,600);
	}

	/**
	 * 获取文件服务器地址
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void getFileServerUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// An empty relative path makes UrlService return the file server's base image URL, which
		// is returned under fileServerUrl.
		String fileServerUrl = UrlService.getImageFullUrl("");
		Map<String, Object> responseResult = new HashMap<>();
		responseResult.put("fileServerUrl", fileServerUrl);
		ActionUtil.writeResponseJson(response, JSONUtils.toString(responseResult));
	}
	
	
	/**
	 * 登陆页面生成验证码
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void getVerifyCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Delegates entirely to LoginUtils, which both produces the verify code and writes it to
		// the response.
		LoginUtils.getVerifyCode(request, response);
	}

	/**
	 * 获取系统属性中配置的账户ID
	 * @return
	 */
	private String getConfigureAccountId() {
		// MC console logins take the account id from the JVM system property mc.accountid rather
		// than from the request; the result is null when the property is unset.
		return System.getProperty("mc.accountid");
	}

	/**
	 * 管控中心后台登陆。
	 *
	 *
	 * @param servletRequest
	 * @param servletResponse
	 */
	private void loginByMC(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		// 登录页语言包传入前端
		final Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		LoginLangUtils.setLang(lang);
        // The POST/CSRF header check runs inside the try, so a failure there is answered by the
        // catch blocks below like any other login error.
        try {
			// 防CSRF的Header校验
			LoginUtils.forcePOSTSubmitCheck(servletRequest);
            String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
            LoginUserAuth lua = null;
            UserAuthResult uar = null;
            boolean needResetInitialPassword = false;
            
            //后台登录获取accountid   
            String accountId = this.getConfigureAccountId();		
            // The account is built from the configured id, and that account's id is then used to
            // decrypt the submitted password before authentication.
            LoginAccount loginAccount = LoginAccountFactory.createInstanceByCustom(accountId, servletRequest);
            Account currentCenter = loginAccount.getAccount();
            String userPassword = LoginUtils.getDecryptedPassword(servletRequest,currentCenter.getAccountId());    //解密密码后再传入

            UserAccount user = new UserAccount(userName, userPassword);
            
            // When the account has the ThridParty source type, console password login is refused
            // outright; unlike isForbidLoginUnderSSO, neither an admin exemption nor the
            // login-under-SSO setting is consulted here.
            if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())) {
                throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString("当前已开启单点登录模式，无法通过账密登录。", "LoginAction_1", BOS_LOGIN, new Object[0]), currentCenter.getTenantId()));
            }
            
            //密码错误次数锁定相关
            StringBuilder key = new StringBuilder();
            // Lock bookkeeping for console logins uses the key <accountId>_MC_<userName>, e.g.
            // acc1_MC_admin, which is separate from the per-user counters that StrategeUtils
            // keeps.
            key.append(currentCenter.getAccountId()).append("_MC_").append(userName);
            
            // A stored lock time means the account is still locked; the check runs before
            // authentication, so a locked account is rejected even when the password is right.
            String locktime = APIUtils.getLockTime(key.toString());
            if(StringUtils.isNotEmpty(locktime)) {
            	throw new KDException(LoginErrorCode.loginBizException, 
            			ResManager.loadKDString("账号已锁定，请到%s之后再重新登录。", "LoginImpl_20", 
            	        BOS_LOGIN, new Object[] {locktime}));
            }            
            
            // The MC plugin is looked up as a bean by class name; a missing bean ends the request
            // with the login-mode error instead of a NullPointerException.
            lua = (LoginUserAuth) BeanUtils.getBean(PLUGIN_MC);
            
            if (lua == null) {
                throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString("用户登录方式没有正确选择，无法提供用户验证服务。", "LoginAction_2", BOS_LOGIN, new Object[0])));
            }
            uar = lua.userAuthrize(user, currentCenter);
            // User info is fetched whatever the authentication result; a null map means an unknown
            // user, and on failure that case throws at once without counting a failed attempt.
            Map<String, String> userInfo = MCLoginUserService.getUserInfo(currentCenter, user.getAccount());
            
            // Authentication fails when the plugin returns null, reports UserProperType.Unknown or
            // reports no success; the plugin's own error text, when present, replaces the default
            // message.
            if (uar == null || uar.getUserType() == UserProperType.Unknown || !uar.isSucess()) {  
               
            	String resp =	ResManager.loadKDString("系统无法验证账号信息。", "LoginAction_3", BOS_LOGIN, new Object[0]);
            	
                if (uar != null && !kd.bos.util.StringUtils.isEmpty(uar.getErrDesc())) {
                	resp =uar.getErrDesc();
                }
                
                //验证密码尝试次数
                if(userInfo == null){
                	throw new KDException(LoginErrorCode.loginBizException, resp);
                }
                
                // Each failure is counted by StrategeUtils for the user and also in the lock table
                // under key; when lockUserAndWriteLockTime returns true, the reply carries the
                // locked-until time instead of the plugin message.
                StrategeUtils.addOne4PasswordErrorTimes(user.getAccount(), currentCenter);
                if(APIUtils.lockUserAndWriteLockTime(key.toString())) {
                	String time = APIUtils.getLockTime(key.toString());
                	resp = ResManager.loadKDString("账号已锁定，请到%s之后再重新登录。", "LoginImpl_20", 
                	        BOS_LOGIN, new Object[] {time});
                } else {
                	// Otherwise the remaining tries are MAX_ERROR_COUNT minus the stored count: if
                	// the limit were 5 with 3 recorded failures, the message gets a suffix saying
                	// 2 retries remain; at zero or below, the locked-until message is shown. An
                	// empty count leaves the plain message.
                	String nums = APIUtils.getLockTimes(key.toString());
                	if(StringUtils.isNotEmpty(nums)) {
                		int times = APIUtils.MAX_ERROR_COUNT - Integer.parseInt(nums);
                		if(times > 0){
                			resp = ResManager.loadKDString("%1$s,您还有%2$s次重试机会",
                					"LoginAction_56", BOS_LOGIN, new Object[] { resp, times+"" });
                		}else{
                			String time = APIUtils.getLockTime(key.toString());
                        	resp = ResManager.loadKDString("账号已锁定，请到%s之后再重新登录。", "LoginImpl_20", 
                        	        BOS_LOGIN, new Object[] {time});
                		}
                	}
                }
                throw new KDException(LoginErrorCode.loginBizException, resp);
            }
            if (userInfo != null) {
            
				// 缺少forgid时填充默认值
				String userorgId = userInfo.containsKey(FORGID) ? userInfo.get(FORGID) : DB_NO;
				userInfo.put(FORGID, userorgId);
            
                // The session is created with the WEB client type and the remote host as IP, using
                // the language resolved at the start of the method.
                SessionUtils.createNewSession(servletRequest,servletResponse, currentCenter, lang, NetAddressUtils.getRemoteHost(servletRequest), userInfo,LoginClientEnum.WEB);
                //后台登录时跳转mc_main_console
                String redirect = servletRequest.getParameter("redirect");
                // Redirect rules: no redirect opens the console with both the query and the hash
                // route to mc_main_console; a target outside this environment is replaced by
                // index.html with only the formId query; a target inside it is kept but rewritten
                // to the console form.
                if (StringUtils.isEmpty(redirect)) {
                    redirect = INDEX_HTML + "?&formId=mc_main_console#/dform?formId=mc_main_console";
                }else if(!LoginUtils.isSelfEnvironment(redirect, servletRequest, servletResponse)) {
                    redirect = INDEX_HTML + "?&formId=mc_main_console";
                }else{
                	// replaceAll swaps every pc_main_console for mc_main_console, e.g.
                	// index.html?formId=pc_main_console becomes index.html?formId=mc_main_console.
                	redirect = redirect.replaceAll("pc_main_console", "mc_main_console");
                }

                Map<String, Object> map = new HashMap<String, Object>();
                map.put(ERRORCODE, 0);
                map.put("RedirectURL", redirect);
                map.put(USERNAME, userName);

                String result = JSONUtils.toString(map);
                ActionUtil.writeResponseJson(servletResponse, result);
            }
        } catch (KDException ex) {
            // Business errors are logged at info level only; an IOException while writing the
            // reply is logged and swallowed, because this method declares no checked exceptions.
            logger.info(ex.getMessage());
            ErrorCode code = ex.getErrorCode();
            try {
				String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
				ActionUtil.writeResponseJson(servletResponse, resp);
			} catch (IOException e) {
				logger.error(e);
			}
        } catch (Exception e) {
            // Unexpected errors reply with the LoginAction_50 text, which embeds the exception
            // message.
            logger.error(e);
            KDException kdEx = new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString("系统错误，请联系系统管理员。%s", "LoginAction_50", BOS_LOGIN, new Object[]{ e.getMessage()}));
            try {
				String resp = LoginUtils.getLoginResponse(String.valueOf(kdEx.getErrorCode().getCode()), kdEx.getMessage());
				ActionUtil.writeResponseJson(servletResponse, resp);
			} catch (IOException ex) {
				logger.error(ex);
			}
        }
    }

	/**
	 * 帐户登陆。
	 *
	 *
	 * @param servletRequest
	 * @param servletResponse
	 */
	@SuppressWarnings("deprecation")
	public void login(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		try {
			// 登录页语言包传入前端
			final Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
			LoginLangUtils.setLang(lang);
			// systemType=mc hands the whole request to loginByMC before the CSRF check here,
			// because loginByMC runs that check itself.
			String systemType = servletRequest.getParameter("systemType");
			if("mc".equals(systemType)) { //mc后台登陆
				this.loginByMC(servletRequest,servletResponse);					
				return;
			}

			// 防CSRF的Header校验
			LoginUtils.forcePOSTSubmitCheck(servletRequest);
			
			// The account and tenant come from the request, with no tenant forced through the
			// Optional argument.
			LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty());
			Account currentCenter = loginAccount.getAccount();
			String tenantId = loginAccount.getTenantId();
			String isKickedOut = servletRequest.getParameter("isKickedOut");
			String userName=servletRequest.getParameter(Constants.LOGIN_USER_KEY);
			
            // Follow-up calls (kicked-out confirmation, password warning, privacy policy,
            // third-app temporary login) finish from cached records and skip every check below;
            // continueToLogin returns true when it has handled the request.
            if(continueToLogin(servletRequest, servletResponse, currentCenter, userName, isKickedOut,lang)){
            	return;
            }    
            //单点登录时的处理。
            if (isForbidLoginUnderSSO(currentCenter, userName)) {
                throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString("当前已开启单点登录模式，无法通过账密登录。", "LoginAction_1", BOS_LOGIN, new Object[0]));
            }
            
            // loginType "1" marks a phone-number login; the number is validated, with 86- prefixed
            // when no area code is given, before any user lookup.
            boolean isMobile = "1".equals(servletRequest.getParameter("loginType"));
			if (isMobile) {
				String msg = verifyPhoneNumber(userName);
				if (StringUtil.isNotEmpty(msg)) {
					throw new KDException(LoginErrorCode.loginBizException, msg);
				}
			}
			//根据手机号或邮箱获取用户id
			Map<String, Object> userMap = StrategeUtils.getUserId(servletRequest, userName);
			// A missing id still separates disabled accounts: for phone logins any user returned
			// by getUserList for that number gives the disabled message, for other logins
			// checkUserEnable may throw; otherwise the same generic wrong-name-or-password message
			// as a bad password is used.
			if (userMap.get("userId") == null) { //没有获取到用户id
				if (isMobile) {
					DynamicObject[] ids = LoginUserService.getUserList(userName, UserProperType.Mobile, "id", true);
					if (ids != null && ids.length > 0) {
						throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString("用户已禁用，无法登录。", "LoginUtils_18", BOS_LOGIN, new Object[0]));
					}
                } else {
                	LoginUtils.checkUserEnable(currentCenter, userName);	//验证密码时，验证用户是否已启用
                }
                throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN, new Object[0]));
            }
            String userId = (String) userMap.get("userId");
            //验证用户IP登陆地址限制
            Map<String,Object> verifyIpResult = IpControlService.verifyIp(currentCenter, Long.parseLong(userId), NetAddressUtils.getRemoteHost(servletRequest));
            // Only a result whose success entry is explicitly false blocks the login; it is first
            // written to the login log as an IPControl event, with dept id "0" when none is known.
            // A null result or missing success entry lets the login continue.
            if(null!=verifyIpResult && null!=verifyIpResult.get("success") && !(Boolean)verifyIpResult.get("success")){
            	SessionParams params = new SessionParams();
            	params.setClientEnum(AgentUtil.isMobile(servletRequest) ? LoginClientEnum.MOBILE : LoginClientEnum.WEB);
            	params.setIP(NetAddressUtils.getRemoteHost(servletRequest));
            	LoginLogUtils.addLog(currentCenter, LoginLogUtils.initLoginLogInfo(userId,
            			userMap.get("deptId") != null ? String.valueOf(userMap.get("deptId")) : "0", params, "IPControl"));
            	throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString("登录失败，当前用户受IP管控，请联系管理员。", "LoginAction_21", BOS_LOGIN, new Object[0]), ""));
            }

            // The password strategy is looked up for the user and passed to isLocked, which
            // decides locking; a locked user is rejected with the message it returns, before any
            // password or code is checked.
            Map<String, Object> passwordStrategy = PswStrategyService.getPasswordStrategyByUserId(currentCenter, userMap);
            //验证账号是否被锁定
            Map<String, Object> lockedMap = PswStrategyService.isLocked(currentCenter, passwordStrategy, Long.parseLong(userId));
            boolean isLocked = (boolean) lockedMap.get("isLocked");
            String msg = (String) lockedMap.get("message");
            if(isLocked) {
            	throw new KDException(LoginErrorCode.loginBizException, msg);
            }


            //验证码处理
			// 不需要验证因子或未提交因子验证码时，需要验证码校验
			boolean isNeedFactor = LoginUtils.getIsNeedFactor(currentCenter, servletRequest, userMap);
			if(!isNeedFactor || isCodeEmpty(servletRequest)){
				if(!LoginUtils.proveVerifyCode(servletRequest, servletResponse)){
					return;
				}
            }

			if (isNeedFactor) {
				//校验因子登录
				checkLoginFactor(currentCenter, servletRequest, userMap, userName);
			}
            // The account type comes from userSourceType, but listed admins are always treated as
            // SelfCreate so they can log in with a local password whatever the account's source
            // types.
            String userSourceType=servletRequest.getParameter("userSourceType");
            AccountType aType = AccountType.getTypeByString(userSourceType);
            boolean needCheckOriginPassword = true;
            
            boolean isAdmin = AdminUtils.getAdminList().contains(userName);
			if (isAdmin) {
				aType = AccountType.SelfCreate;
			}

			// The chosen account type must be among the account's source types, otherwise the user
			// lacks permission to log in this way.
			if (!LoginUtils.hasPrevilige(aType.toString(), currentCenter.getAllSourceTypes())) {
				throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString("没有使用权限，请联系系统管理员。", "LoginAction_8", BOS_LOGIN, new Object[0]));
			}
			//非管理员支持LDAP时的处理
			if (!isAdmin && LoginUtils.isSupportLDAP(currentCenter)) {
                
                //依据参数来识别当前的用户是否检查用户的属性为职员。
                boolean needCheckUserType = LoginUtils.needCheckUserType(currentCenter);
                // Non-admins of an LDAP-enabled account switch to LDAP when no clerk check is
                // configured or the user is a clerk; LDAP also turns off the initial-password
                // comparison and, later, the expiry and strategy checks.
                if (!needCheckUserType || LoginUtils.isClerk(LoginUserService.checkUserType(currentCenter, userName))) {
                    aType = AccountType.LDAP;
                    needCheckOriginPassword = false;
                }
            }

            String userPassword=servletRequest.getParameter(Constants.LOGIN_PASSWORD_KEY);
            
            // The password is decrypted unless the common parameter close_login_encrypt parses as
            // true; a null parameter map, or an empty or other value, keeps decryption on.
            Map<String,Object> paramMap = ParametersUtils.getCommonParameters(currentCenter);
            if (paramMap != null) {
            	Object closePwdEncrypt = paramMap.get("close_login_encrypt");
            	if (ObjectUtils.isEmpty(closePwdEncrypt) || !Boolean.parseBoolean(closePwdEncrypt.toString())) {
            		userPassword = LoginUtils.getDecryptedPassword(servletRequest, currentCenter.getAccountId());    //解密密码后再传入
            	}            	
            }else {
            	userPassword = LoginUtils.getDecryptedPassword(servletRequest, currentCenter.getAccountId());    //解密密码后再传入
            }
            
            // loginType is copied onto the account object so the authentication plugin can tell a
            // phone login from a name login.
            UserAccount user = new UserAccount(userName, userPassword);
            user.setLoginType(servletRequest.getParameter("loginType")); //登陆类型
            // getLoginUserAuth throws for account types that have no password plugin, so lua is
            // never null on the next line.
            LoginUserAuth lua = getLoginUserAuth(aType);
            UserAuthResult uar = lua.userAuthrize(user, currentCenter);
			logger.info(String.format("根据租户映射获取的默认租户信息:eid=%s,tid=%s .", currentCenter.getEid(), tenantId));

            // Failure path: the failed login is logged with dept id when known, the WEB
            // wrong-password counter is raised, and handleAfterLogon produces the message thrown
            // to the client, which may report remaining tries or a lock.
            if (uar == null || uar.getUserType() == UserProperType.Unknown || !uar.isSucess()) {
            	String deptId = null;
            	if(userMap !=null && null != userMap.get("deptId")){
            		deptId = userMap.get("deptId").toString();
            	}
            	SessionParams params = new SessionParams();
            	params.setClientEnum(AgentUtil.isMobile(servletRequest) ? LoginClientEnum.MOBILE : LoginClientEnum.WEB);
            	params.setIP(NetAddressUtils.getRemoteHost(servletRequest));
				LoginLogUtils.addLog(currentCenter, LoginLogUtils.initLoginLogInfo(userId, deptId, params, "passwordError"));
            	
            	StrategeUtils.addPasswordWrongTimes(currentCenter, userId,LoginClientEnum.WEB.toString());
            	msg = PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(Long.parseLong(userId)), 
            			false, NetAddressUtils.getRemoteHost(servletRequest), userName);
				
				throw new KDException(LoginErrorCode.loginBizException, msg);
			}
            
			// 密码正确的情况下，清密码错误次数
			if (StrategeUtils.getPasswordWrongTimes(currentCenter, userId,LoginClientEnum.WEB.toString()) > 0) {				
				//记录登录成功日志信息
				PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(Long.parseLong(userId)), 
            			true, NetAddressUtils.getRemoteHost(servletRequest));
				//清密码错误次数
                StrategeUtils.clearPasswordErrorTimes(userId, currentCenter);
			}
            
			// 需要重置初始密码
			boolean needResetInitialPassword = needResetPassword(tenantId, userPassword, needCheckOriginPassword);
			
			// After the wrong-password counter has been cleared (only when it was above zero) and
			// needResetInitialPassword computed, an optional customer plugin may still reject the
			// login; the counter stays cleared in that case.
			customLoginAuth(servletRequest, currentCenter, userId);
			// 验证密码强度
			Map<String, Object> verifyPSWStrategyResult = new HashMap<>(8);
			// Password-strategy checks apply only to SelfCreate logins that do not already need an
			// initial-password reset; LDAP and other types go on with an empty result map.
			if (aType == AccountType.SelfCreate && !needResetInitialPassword) {
				verifyPSWStrategyResult = PswStrategyService.verifyPSWStrategy(currentCenter, userMap, userPassword);
                // A true result means beforeLoginCheck has already written a tip reply (password
                // warning 305, session limit 310, privacy policy or plugin message 307), so login
                // stops without a session.
                if (beforeLoginCheck(servletRequest, servletResponse, currentCenter, uar, userId,
                        verifyPSWStrategyResult,isKickedOut,lang)) {
					return;
                }
			}
			
			// Passes the reset flags and strategy result on; loginFromDefaultTenant decides
			// whether a session is created or the client is sent to change the password.
			loginFromDefaultTenant(servletRequest, servletResponse, lang, currentCenter, uar, needResetInitialPassword,
					verifyPSWStrategyResult, aType);
			logger.info("登录成功");
		} catch (KDException ex) {
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			logger.info(resp);
			ActionUtil.writeResponseJson(servletResponse, resp);
		} catch (Exception e) {
			logger.error(e);
			KDException kdEx = new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("系统错误，请联系系统管理员。%s", "LoginAction_50", BOS_LOGIN, new Object[] { e.getMessage() }));
			String resp = LoginUtils.getLoginResponse(String.valueOf(kdEx.getErrorCode().getCode()), kdEx.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);

		}
	}

    /**
     * Maps the account type to its authentication plugin bean: YzjPublicCloud, YzjPrivateCloud,
     * SelfCreate and LDAP each have one; any other type, or a missing bean, throws the login-mode
     * error.
     */
    private LoginUserAuth getLoginUserAuth(AccountType aType) {
        LoginUserAuth lua = null;
        switch (aType) {
            case YzjPublicCloud:
                lua = (LoginUserAuth) BeanUtils.getBean(PLUGIN_YUNZHIJIA);
            break;
            case YzjPrivateCloud:
                lua = (LoginUserAuth) BeanUtils.getBean(PLUGIN_YUNZHIJIA_PRIVATE);
            break;
            case SelfCreate:
                lua = (LoginUserAuth) BeanUtils.getBean(PLUGIN_SELF);
            break;
            case LDAP:
                lua = (LoginUserAuth) BeanUtils.getBean(PLUGIN_LDAP);
            break;
            default:
            break;
        }
		if (lua == null) {
			throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString("用户登录方式没有正确选择，无法提供用户验证服务。", "LoginAction_2", BOS_LOGIN, new Object[0]));
		}
        return lua;
    }

	/**
	 * 检测短信和邮箱验证码是否都为空
	 * @param servletRequest 请求
	 * @return
	 */
	private boolean isCodeEmpty(HttpServletRequest servletRequest) {
		// True only when both smsCode and emailCode are empty; one non-empty code is enough to
		// skip the captcha when a factor is required.
		return StringUtils.isEmpty(servletRequest.getParameter("smsCode"))
		&& StringUtils.isEmpty(servletRequest.getParameter("emailCode"));
	}

	private void checkLoginFactor(Account currentCenter, HttpServletRequest servletRequest,
								  Map<String, Object> userMap, String userName) {
		// Non-admin users must exist in the tenant and account before the code is compared; admins
		// skip this lookup.
		String tenantId = currentCenter.getTenantId();
		String accountId = currentCenter.getAccountId();
		//验证用户是否存在
		if (!AdminUtils.getAdminList().contains(userName)) {
			boolean isOk = LoginUserService.checkUserExisting(tenantId, accountId, userName);
			if (!isOk) {
				throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString("用户在系统中不存在。", "LoginAction_4", BOS_LOGIN, new Object[0]), userName));
			}
		}
		Map<String, Object> passwordStrategy = PswStrategyService.getPasswordStrategyByUserId(currentCenter, userMap);
		// floginoptions "4" selects the e-mail code path; any other value, including a missing
		// one, uses the SMS path.
		if (null != passwordStrategy.get("floginoptions") && "4".equals(passwordStrategy.get("floginoptions"))) {
			//邮箱登陆
			String code = CacheLoginData.getAttribute("emailLogin", accountId + userName);
			String emailCode = servletRequest.getParameter("emailCode");
			if(!StringUtils.isNotEmpty(code)){
				throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString("邮箱验证码错误或已过期。", "LoginAction_25", BOS_LOGIN, new Object[0]), userName));
			}
			if(!code.equals(emailCode)){
				throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString("邮箱验证码错误或已过期。", "LoginAction_25", BOS_LOGIN, new Object[0]), userName));
			}
		} else {
			//短信验证码登陆
			String code = CacheLoginData.getAttribute("smsLogin", accountId + userName);
			String mobileCode = servletRequest.getParameter("smsCode");
			if(!StringUtils.isNotEmpty(code)){
				throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString("手机验证码错误或已过期。", "LoginAction_6", BOS_LOGIN, new Object[0]), userName));
			}
			if(!code.equals(mobileCode)){
				throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString("手机验证码错误或已过期。", "LoginAction_5", BOS_LOGIN, new Object[0]), userName));
			}
		}
	}

	/**
	 * 插件返回错误
	 * @param servletResponse
	 * @param map
	 * @param randomCode
	 */
	private void showExtMessage(HttpServletResponse servletResponse, Map<String, Object> map, String randomCode) throws IOException {
		// Builds the 307 reply for a failed third-party binding: type 0 with a cancel button under
		// key "2", or type 1 adding a temporary-login button under key "6" when the plugin allows
		// temporary login.
		JSONObject object = new JSONObject();
		HashMap<String, Object> params = new HashMap<>(4);
		HashMap<String, Object> childrenParams = new HashMap<>(4);
		params.put("type", 0);
		childrenParams.put("2", ResManager.loadKDString("取消", "LoginAction_33", BOS_LOGIN, new Object[0]));
		if (map.get("temporaryLogin") != null && (Boolean) map.get("temporaryLogin")) {
			params.put("type", 1);
			childrenParams.put("6", ResManager.loadKDString("临时登录", "LoginAction_32", BOS_LOGIN, new Object[0]));
		}
		params.put("btnNames", childrenParams);
		// The dialog content is the plugin's errormsg; randomCode lets a later temporaryLogin call
		// match the cached third_app_login_success record.
		params.put("content", map.get("errormsg"));
		params.put("title", ResManager.loadKDString("绑定失败", "LoginAction_31", BOS_LOGIN, new Object[0]));
		object.put(ERRORCODE, "307");
		object.put("errorData", params);
		object.put("randomCode", randomCode);
		ActionUtil.writeResponseJson(servletResponse, object.toString());
	}

	/**
	 * 需要重置个人初始密码
	 * @param tenantId
	 * @param userPassword
	 * @param needCheckOriginPassword
	 * @return
	 */
	private boolean needResetPassword(String tenantId, String userPassword, boolean needCheckOriginPassword) {
		// True only when original-password checking is on and the password equals either the
		// default_pwd parameter or the tenant default from PswStrategyUtils; empty defaults never
		// match, and LDAP logins pass false so they never need the reset.
		String defaultPwd = DefaultParameterService.getDefaultValueByKey("default_pwd");
		boolean defaultB = needCheckOriginPassword && StringUtils.isNotEmpty(defaultPwd) && defaultPwd.equals(userPassword);
		String mcDefaultPwd = PswStrategyUtils.getUserDefaultPsw(tenantId);
		boolean defaultM = needCheckOriginPassword && StringUtils.isNotEmpty(mcDefaultPwd) && mcDefaultPwd.equals(userPassword);
		return defaultB || defaultM;
	}

	/**
	 * 密码提示之后，检查会话限制并继续登录
	 *
	 *
	 * @param servletRequest
	 * @param servletResponse
	 * @param currentCenter
	 * @param userName
	 * @throws IOException
	 */
	private void loginByPasswordWarning(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			Account currentCenter, String userName) throws IOException {
		// 登录页语言包传入前端
		final Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		// Follows a password-expiry warning: the cached passwordWarning entry keyed
		// <accountId>-<userName> must exist, otherwise the login has timed out.
		UserAuthResult uar = new UserAuthResult();
		String loginUserInfo = CacheLoginData.getAttribute("passwordWarning", currentCenter.getAccountId() + "-" + userName);
		if (StringUtils.isEmpty(loginUserInfo)) {
			throw new KDException(LoginErrorCode.loginBizException, 
					String.format(ResManager.loadKDString("登录超时，请重新登录。", "LoginAction_23", BOS_LOGIN, new Object[0])));
		}		
		String randomCode = servletRequest.getParameter("randomCode");
		// Fields are read by comma position: index 4 must match the submitted randomCode ignoring
		// case, index 2 is the user type, index 1 the user and index 3 the user id; a missing code
		// counts as a mismatch.
		if (randomCode == null || !randomCode.equalsIgnoreCase(loginUserInfo.split(",")[4])) {
			throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString("禁止此操作登录，请重新登录。", "LoginAction_24", BOS_LOGIN, new Object[0])));
		}
		uar.setUserType(UserProperType.valueOf(loginUserInfo.split(",")[2]));
		uar.setUser(loginUserInfo.split(",")[1]);
		// The concurrent-session limit is still enforced; a 310 result is sent to the client so it
		// can confirm kicking out the other session, and nothing else happens.
		Map<String, Object> checkSessionResult = checkSessionLimit(servletRequest, servletResponse, currentCenter, loginUserInfo.split(",")[3], lang, uar, loginUserInfo.split(",")[4]);
		if (null != checkSessionResult && "310".equals(checkSessionResult.get("errorcode"))) {
			String resp = JSONUtils.toString(checkSessionResult);
			ActionUtil.writeResponseJson(servletResponse, resp);
			return;
		}
		// directLogin then re-reads the same passwordWarning entry and finishes the login from it.
		directLogin(servletRequest, servletResponse, lang, currentCenter, "passwordWarning");
	}
    
	/**
	 * 直接登陆的处理。
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @param lang
	 * @param currentCenter
	 * @param cacheType
	 * @throws IOException
	 */
	private void directLogin(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Lang lang,
			Account currentCenter, String cacheType) throws IOException {
		// The cached record is keyed <accountId>-<userName> and laid out as
		// userName,user,userType,userId,randomCode, as written by checkSessionLimit and
		// beforeLoginCheck.
		String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
		String randomCode = servletRequest.getParameter("randomCode");
		UserAuthResult uar = new UserAuthResult();
		String loginUserInfo = CacheLoginData.getAttribute(cacheType, currentCenter.getAccountId() + "-" + userName);
		if (StringUtils.isNotEmpty(loginUserInfo)) {
			// The submitted randomCode must match field 4 ignoring case, so only the client that
			// received the tip can finish this login.
			String[] loginUserInfoArray = loginUserInfo.split(",");
			String cacheRandomCode = loginUserInfoArray[4];
			if (!randomCode.equalsIgnoreCase(cacheRandomCode)) {
				throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString("禁止此操作登录，请重新登录。", "LoginAction_24", BOS_LOGIN, new Object[0])));
			}
			uar = new UserAuthResult();
			uar.setUserType(UserProperType.valueOf(loginUserInfoArray[2]));
			uar.setUser(loginUserInfoArray[1]);
			// A login finished after a third-party plugin message is flagged as temporary, which
			// is passed into the session parameters.
			if ("third_app_login_success".equals(cacheType)) {
				uar.setTemporaryLogin(true);
			}
			Map<String, Object> userMap = StrategeUtils.getUserId(servletRequest, userName);
			String userId = (userMap != null && !ObjectUtils.isEmpty(userMap.get("userId"))) ? userMap.get("userId").toString() : null;
			// After a kicked-out confirmation the privacy policy may still need signing, in which
			// case that reply is sent and the record stays cached; after a privacy-policy step the
			// policy is re-signed for the user before logging in.
			if ("isKickedOut".equals(cacheType)) {
				Map<String, Object> respResult = PrivacyPolicyService.checkNeedSignPrivacy(servletRequest,
						servletResponse, currentCenter, userId, lang, uar, randomCode);
				if (TipTypeEnum.SIGNPRIVACY.getCode().equals(respResult.get(ERRORCODE))) {
					String resp = JSONUtils.toString(respResult);
					ActionUtil.writeResponseJson(servletResponse, resp);
					return;
				}
			} else if ("privacy_policy".equals(cacheType)) {
				PrivacyPolicyService.reSignPrivacyPolicy(servletRequest, userId);
			}
			// Uses the short overload, so SelfCreate rules apply and only password expiry can
			// still stop the session being created.
			loginFromDefaultTenant(servletRequest, servletResponse, lang, currentCenter, uar, false);
			// The record is removed only after loginFromDefaultTenant returns normally; if that
			// throws, the entry stays until its lifetime ends.
			CacheLoginData.remove(cacheType, currentCenter.getAccountId() + "-" + userName);
			return;
		}
		// No cached record means the confirmation came too late or for another user, reported as a
		// login timeout.
		throw new KDException(LoginErrorCode.loginBizException, 
				String.format(ResManager.loadKDString("登录超时，请重新登录。", "LoginAction_23", BOS_LOGIN, new Object[0]))); 				
	}

	/**
	 * 直接返回传入的租户ID。
	 *
	 * @param headerTenantId
	 * @return
	 */
	@Deprecated
	public static String getDefaultTenant(String headerTenantId) {
		// Returns its argument unchanged.
		return headerTenantId;
	}

	/**
	 * 从系统中获取默认的登录的用户参数，以便进行下一步。 该方法提取出来，因为还有扫描二维码登陆的方式。
	 * 
	 * @param uar
	 * @return
	 * @throws IOException
	 */
	private void loginFromDefaultTenant(HttpServletRequest request, HttpServletResponse response, Lang lang,
			Account currentCenter, UserAuthResult uar, boolean needResetInitialPassword) throws IOException {
		// Delegates with account type SelfCreate, no strategy result and no reset flag, so
		// password expiry is the only check left that can withhold the session.
		loginFromDefaultTenant(request, response, lang, currentCenter, uar, false, null, AccountType.SelfCreate);
	}

	/**
	 * 从系统中获取默认的登录的用户参数，以便进行下一步。
	 * 该方法提取出来，因为还有扫描二维码登陆的方式。
	 *
	 * @param uar
	 * @param needResetInitialPassword 是否需要修改初始密码
	 * @return Map
	 * @throws IOException
	 */
	private void loginFromDefaultTenant(HttpServletRequest request, HttpServletResponse response, Lang lang,
			Account currentCenter, UserAuthResult uar, boolean needResetInitialPassword,
			Map<String, Object> verifyPSWStrategyResult, AccountType accountType) throws IOException {
		Map<String, String> userInfo = null;
		String user = String.valueOf(uar.getUser());
		logger.info(String.format("用户%s登录默认租户。", user));
		boolean needResetPassword = false;
		// A strategy result whose success entry is explicitly false means the current password
		// breaks the latest policy, which forces a change instead of a session.
		if (null != verifyPSWStrategyResult && null != verifyPSWStrategyResult.get(SUCCESS)
				&& !(Boolean) verifyPSWStrategyResult.get(SUCCESS)) {
			needResetPassword = true;
		}
		
        // The user is loaded by the kind of identifier the plugin reported: numeric id, phone,
        // e-mail, worker number (queried through the same phone lookup) or user name; other kinds
        // give null and fail the validity check.
        switch (uar.getUserType()) {
            case YunzhijiaUId:
                userInfo = LoginUserService.getErpUserInfo(currentCenter, Long.parseLong(user), lang.name());
                break;
            case Mobile:
                userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, user, lang.name());
                break;
            case Email:
                userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, user, lang.name());
                break;
            case WorkerNumber:
                userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, user, lang.name());
                break;
            case UserName:
                userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, user, lang.name());
            break;
            default:
                userInfo = null;
                break;
        }
		if (!LoginUserService.isValidUserInfo(userInfo)) {
			throw new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("您的账号在系统中不存在。", "LoginAction_11", BOS_LOGIN, new Object[0]));
		}

		// ftruename becomes the username in the reply, and forgid defaults to "0" when absent.
		String userName = userInfo.get(FTRUENAME);
		// 缺少forgid时填充默认值
		String userorgId = userInfo.containsKey(FORGID) ? userInfo.get(FORGID) : DB_NO;

		userInfo.put(FTRUENAME, userName);
		userInfo.put(FORGID, userorgId);
		boolean isOK = true;
		boolean needResetPassExpiredPassword = false;
		Map<String, Object> map = new HashMap<String, Object>(8);
		// fid is parsed before the type check because the expiry lookup below needs the numeric
		// id; LDAP logins skip the expiry check entirely.
		long userId = Long.parseLong(userInfo.get("fid"));
		// 登录时密码是否过期判断
		if (isOK && accountType != AccountType.LDAP) {
			if (!kd.bos.util.StringUtils.isNumericString(userInfo.get("fid"))) {
				throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString("不正确的数据库用户数据，%s,请联系系统管理员。", "LoginAction_13", BOS_LOGIN, new Object[0]), userInfo.get("fid")));
			}
			Boolean passExpired =  PswStrategyService.isPassExpired(currentCenter, userId);
			if(passExpired){
				needResetPassExpiredPassword = true;
				map.put("message", String.format(ResManager.loadKDString("密码已过期，请修改密码。", "LoginAction_14", BOS_LOGIN, new Object[0])));
			}
		}
		
		// Any reset flag (expired, initial or policy) clears isOK, so no session is created, yet
		// the reply still carries errorcode 0 with the change-password flags.
		if (needResetPassExpiredPassword || needResetInitialPassword || needResetPassword) {
			isOK = false;
		}

		String sessionId = null;
		if (isOK) {
	         //用户登录IP校验
            LoginUtils.chekLoginIP(request, currentCenter, userInfo);
	        
			SessionParams sessionParams = new SessionParams();
			sessionParams.setMpUser(userInfo);
			sessionParams.setLang(lang);
			sessionParams.setIP(NetAddressUtils.getRemoteHost(request));
			sessionParams.setCopyToClient(true);
			sessionParams.setTimeOut(SessionDAO.getSessionTimeout(currentCenter.getTenantId()));
			sessionParams.setTemporaryLogin(uar.getTemporaryLogin());
			if (AgentUtil.isMobile(request)) {
				sessionParams.setClientEnum(LoginClientEnum.MOBILE);
			} else {
				sessionParams.setClientEnum(LoginClientEnum.WEB);
			}
			// A user agent containing a specific design-center marker tags the session with app
			// type kd-plm; the header is compared lowercased in the English locale.
			if (request.getHeader("USER-AGENT") != null && request.getHeader("USER-AGENT").toLowerCase(Locale.ENGLISH).contains("kingdee-plm-design-center")) {
				sessionParams.setAppType("kd-plm");
			}
			sessionId = sessionService.createNewSession(request, response, currentCenter, sessionParams);
			
			// 单点登录时，需要缓存sessionId。
			if (LoginUtils.isSupportLoginUnderSSO(currentCenter) && LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())) {
				CacheLoginData.setAttribute("", LoginUtils.getSSOSupportCachkey(sessionId, currentCenter.getAccountId()), sessionId,
						SessionDAO.getSessionTimeout(currentCenter.getTenantId()) * 3);
			}
			logger.info("客户 端类型  :" + AgentUtil.getClienyId(request) + ",用户名:" + request.getRemoteHost() + ",访问地址:" + request.getRemoteAddr());

			// After the session exists, account cache data is set and the user's SMS send counter
			// is cleared, so later SMS codes start from zero.
			LoginUtils.setCachkeyData(currentCenter);
			// 短信登陆计数的处理
			LoginUtils.clearSmsSendTimes(currentCenter.getAccountId(), user);
        }
		// 默认跳转页面
		String redirect = request.getParameter("redirect");
		// Redirect choice: empty gives index.html; a target in this environment that checkXss does
		// not flag uses the raw query string minus "redirect="; otherwise mobile.html when
		// isMobile is sent, else index.html.
		if (StringUtils.isEmpty(redirect)) {
			redirect = INDEX_HTML;
		} else {
            //优先判断是否为跳转到自己的环境中
			if (LoginUtils.isSelfEnvironmentNew(redirect, request, response) && !SecurityUtils.checkXss(redirect)) {
				String qs = request.getQueryString();
				if (qs != null) {
					// e.g. query string redirect=index.html&lang=zh becomes index.html&lang=zh,
					// because the whole query string is used, not just the redirect value.
					redirect = qs.replace("redirect=", "");
				}
			}else if(StringUtils.isNotEmpty(request.getParameter("isMobile"))){
				//移动端跳转到手机端页面
				redirect = "mobile.html";
			} else {
				redirect = INDEX_HTML;
			}
		}

		map.put(ERRORCODE, 0);

		boolean isAdmin = "administrator".equals(user);
		// 云之家专有版要求人员已同步openid
		if (LoginUtils.isYZJSpecialVersion(currentCenter) && !isAdmin) {
			String openId = userInfo.get("fopenid");
			if (StringUtils.isEmpty(openId)) {
				throw new KDException(Constants.KD_WEB_EXCEPTION,
						ResManager.loadKDString("人员的openid为空，请先同步云之家组织人员。", "LoginAction_12", BOS_LOGIN, new Object[0]));
			}

			String eid = YZJSpecialUtils.getYZJEid(currentCenter);

			String lkToken = YZJSpecialUtils.getWebLoginToken(currentCenter, eid, openId);
			String yzjUrl = YZJSpecialUtils.getYZJHost(currentCenter) + "snsapi/oauth/login?lgtk=" + lkToken
					+ "&to=/yzj-layout/cosmic/";
			LoginUtils.setYZJLKCache(userInfo.get("fid"), lkToken, 60);//保存token

			//直接跳转到门户
			yzjUrl = "portal";

			redirect = yzjUrl;
		}

		// Non-LDAP replies report the reset reasons: needChangeInitialPwd with its message for a
		// default password, needChangePwd for expiry or a policy breach, the policy message
		// overriding the expiry one.
		if (accountType != AccountType.LDAP) {
			// 用户密码为初始化密码，返回信息中添加提示和redirect页面。
			if (needResetInitialPassword) {
				map.put("needChangeInitialPwd", 1);
				map.put(MESSAGE, String.format(ResManager.loadKDString("为保障账号安全，请完成账号验证并修改初始密码。", "LoginAction_16", BOS_LOGIN, new Object[0])));
			}
			   // 用户密码为过期，返回信息中添加提示和redirect页面。
			if(needResetPassExpiredPassword){
				map.put("needChangePwd", 1);
			} 
			if(needResetPassword) {
				map.put("needChangePwd", 1);
				map.put(MESSAGE, String.format(ResManager.loadKDString("当前密码不符合最新密码策略，请修改密码后重新登录。", "LoginAction_26", BOS_LOGIN, new Object[0])));
			}
			if (needResetPassExpiredPassword || needResetPassword) {
				// For expiry or a policy breach, an 8-character random code is returned and cached
				// with the user id under passwordWarning for 300, keyed
				// <accountId>-<user>-verifyCode, so the change-password step can be tied to this
				// login.
				String randomCode = StringUtils.randomWord(8);
				StringBuilder key = new StringBuilder();
				key.append(currentCenter.getAccountId()).append("-").append(user).append("-verifyCode");
				map.put("randomCode", randomCode);
				
				// needverifycode comes from the strategy map, looked up for the user when the
				// passed map is null or empty; without fneedverifycode it defaults to "1".
				if (verifyPSWStrategyResult == null || 
    				verifyPSWStrategyResult.isEmpty()) {
    				verifyPSWStrategyResult = PswStrategyService.getPasswordStrategyByUserId(currentCenter, userInfo);
    			}
				map.put("needverifycode",
						(null != verifyPSWStrategyResult && null != verifyPSWStrategyResult.get("fneedverifycode"))
								? verifyPSWStrategyResult.get("fneedverifycode")
								: DB_YES);
				CacheLoginData.setAttribute("passwordWarning", key.toString(), userId + "," + randomCode, 300);
			}
		}

		// The chosen redirect is filtered before it is sent; only a successful authorization-code
		// result can then replace it.
		redirect = URLUtils.securityFilterRedirectUrl(redirect);//过滤重定向地址
		
		// When the original redirect asks for response_code=code, an authorization redirect is
		// generated for the new session id, which is null if no session was created; it replaces
		// the redirect only when errorCode is "0" and a redirectUri is given.
		if (isNeedGetAuthCode(request.getParameter("redirect"))) {
			// 需要获取code
			Map<String, Object> result = loginAuthenticationService.generateRedirectURL(request, currentCenter,
					sessionId);
			if (result != null && "0".equals(result.get("errorCode"))) {
				redirect = (null != result.get("redirectUri")) ? result.get("redirectUri").toString() : redirect;
			}
		}

		map.put("RedirectURL", redirect);
		map.put(USERNAME, userName);
		map.put("userId", userInfo.get("fid"));

		String result = JSONUtils.toString(map);
		ActionUtil.writeResponseJson(response, result);
	}

	/**
	 * 云之家获取PublicCloud或混合云的账号扫描的二维码的数据信息。
	 *
	 *
	 * @param request
	 * @param response
	 */
	public void yzjQRlogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// 登录页语言包传入前端
		final Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);
        logger.info("@QR_开始获取登陆用户的云之家二维码。");
        
		// Without a tenant the request ends with no reply; private-cloud accounts get a locally
		// drawn QR token, public-cloud ones the provider's QR data, and accounts with neither type
		// get no reply.
		LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty());
        String tenantAlias = loginAccount.getTenantId();
        if (StringUtils.isEmpty(tenantAlias)) {
            return;
        }
        Account currentCenter = loginAccount.getAccount();
        logger.info(String.format("LoginAction.login(accountIdParameter=%s)", currentCenter.getAccountId()));
        if (LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(), currentCenter.getAllSourceTypes())) {
            privateQRLogin(request, response, tenantAlias);
        } else if (LoginUtils.hasPrevilige(AccountType.YzjPublicCloud.toString(), currentCenter.getAllSourceTypes())) {
            publicQRLogin(response, tenantAlias);
        }
	}

	/**
	 * private domain Scanning QR code to login
	 *
	 *
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	private void privateQRLogin(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			String tenantAlias) throws IOException {
		// A fresh UUID token is cached with value NO for EXPIRE_TIME; the client then loads
		// auth/getQRCode.do with this token to fetch the image, and the reply also carries the
		// token and the interval.
		String token = UUID.randomUUID().toString();
		String cacheType = CacheLoginData.getType4YzjpcdQR();
		CacheLoginData.setAttribute(cacheType, token, NO, EXPIRE_TIME);

		StringBuilder urlBF = getPrefix(servletRequest);
		urlBF.append("auth/getQRCode.do?token=").append(token);

		Map<String, Object> map = new HashMap<>();
		map.put(HCODE_TOKEN, token);
		map.put("interval", EXPIRE_TIME);
		// 这里获取了项目的相对路径，需要包含项目路径
		map.put("url", urlBF.toString());

		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("success", YES);
		dataMap.put("data", map);

		String result = kd.bos.util.JSONUtils.toString(dataMap);
		ActionUtil.writeResponseJson(servletResponse, result);
	}

	private StringBuilder getPrefix(HttpServletRequest servletRequest) {
		// Starts every self-pointing URL from the context path reported by the reverse-proxy
		// helper, so links work behind the proxy.
		return new StringBuilder(RevProxyUtil.getURLContextPath(servletRequest));
	}

	/**
	 * 扫描二维码后，返回的信息进行处理。
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void updateLoginStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String scanType = request.getParameter(SCANTYPE);
        logger.info(String.format("LoginAction.updateLoginStatus(scanType=%s)", scanType));

		// A missing or unknown scantype falls back to CLOUD_HUB; the strategy chosen for the type
		// then handles the callback and writes the response.
		ScanEnum scanEnum = ScanEnum.getScanEnmuByType(scanType);
		scanEnum = scanEnum == null ? ScanEnum.CLOUD_HUB : scanEnum;
		ScanStrategy scanStrategy = ScanStrategyFactory.getScanStrategy(scanEnum);
        ScanStrategyContext strategyContext = new ScanStrategyContext(scanStrategy);
		strategyContext.handleCallback(request,response);
	}

    /**
	 * 公有云和混合模式使用云之家二维码方式登陆。
	 *
	 *
	 * @param servletResponse
	 * @param tenantAlias
	 * @throws IOException
	 */
	private void publicQRLogin(HttpServletResponse servletResponse, String tenantAlias) throws IOException {
        String sYZJQRCallbackURL = System.getProperty("YZJQRCallbackURL");
		// The {tenantCode} placeholder in the YZJQRCallbackURL property is replaced by the tenant,
		// e.g. prefix/{tenantCode}/cb with tenant t1 becomes prefix/t1/cb.
		if (tenantAlias != null && sYZJQRCallbackURL.contains(keyword_tenantCode)) {
			sYZJQRCallbackURL = sYZJQRCallbackURL.replace(keyword_tenantCode, tenantAlias);
			logger.info(String.format("@QR_经过解析tenantCode后的二维码回调地址为:%s", sYZJQRCallbackURL));
		}
        // The provider's QR data is returned to the client unchanged as JSON.
        String jsonQR = YzjQRCodeService.getQRCodeInfo(sYZJQRCallbackURL);
		logger.info("@QR_获取登陆用户的云之家二维码完成。");

		ActionUtil.writeResponseJson(servletResponse, jsonQR);
	}

	/**
	 * Placeholder replaced by the tenant code in the configured QR callback URL.
	 */
	private static final String keyword_tenantCode = "{tenantCode}";

	/**
	 * 轮询扫码登录结果。已弃用。
	 *
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	@Deprecated
	public void yzjQRloginPoll(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// 登录页语言包传入前端
		final Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);
		String sToken = request.getParameter(HCODE_TOKEN);
		if (StringUtils.isEmpty(sToken)) {
			return;
		}
		LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty());
        String tenantAlias = loginAccount.getTenantId();
        if (StringUtils.isEmpty(tenantAlias)) {
            return;
        }
		Account currentCenter = loginAccount.getAccount();
		logger.info(String.format("LoginAction.yzjQRloginPoll(accountIdParameter=%s)", currentCenter.getAccountId()));
        // Private-cloud accounts poll with isYzjPublicCloud false and public-cloud accounts with
        // true; other accounts get no reply.
        if (LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(), currentCenter.getAllSourceTypes())) {
			publicCloudLoginPoll(request, response, sToken, tenantAlias,false);
        } else if (LoginUtils.hasPrevilige(AccountType.YzjPublicCloud.toString(), currentCenter.getAllSourceTypes())) {
			publicCloudLoginPoll(request, response, sToken, tenantAlias,true);
        }
	}

	// 根据ticket获取openid
		public String getOpenId(String ticket, PrivateCloudModel model,String tenantId) {
			// Two calls: first an access token from appid and secret, then the user context for
			// the ticket with that token. Null comes back for a null model, an empty reply, a
			// reply without access_token, or any exception.
			if(model == null)
				return null;
			
			String XT_SERVERNAME = model.getXtHost();
			String url = XT_SERVERNAME + "/openauth2/api/token?grant_type=client_credential&appid=" + model.getAppId() + "&secret=" + model.getSecuret();
			
			String personUrl;
			try {
				String rs = HttpClientUtils.post(url, null, null);
				if (null == rs || rs.trim().length() <= 0) {
					return null;
				} else {
					JSONObject tokenJson = JSONObject.parseObject(rs);
					if (!tokenJson.containsKey("access_token"))
						return null;
					String token = tokenJson.getString("access_token");
					
					personUrl = XT_SERVERNAME + "/openauth2/api/getcontext?ticket=" + ticket + "&access_token=" + token;
					
					String perStr = HttpClientUtils.post(personUrl, null, null);
					if (null == perStr || perStr.trim().length() <= 0) {
						return null;
					} else {
						JSONObject perJson = JSONObject.parseObject(perStr);
						String openId = (String) perJson.get("openid");
						
						return openId;
					}
				}
			} catch (Exception e) {
				logger.error("getOpenId异常:", e);
			}

			return null;
		}

	/**
	 * 公有云或混合云模式，查询二维码回调的ticket是否生效，并进行登陆。
	 *
	 *
	 * @param servletRequest
	 * @param servletResponse
	 * @param sToken
	 * @param tenantAlias
	 * @param isYzjPublicCloud
	 * @throws IOException
	 */
	@Deprecated
	private void publicCloudLoginPoll(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String sToken,
			String tenantAlias, boolean isYzjPublicCloud) throws IOException {
		if (StringUtils.isEmpty(sToken)) {
			return;
		}
		// The scan callback state for the token is read from the cache; the stored URL is checked
		// before use as the post-login target.
		String cacheType = CacheLoginData.getType4YzjQR(sToken);
		Map<String, String> mpQRLogin = CacheLoginData.getCache(cacheType);

		String sTicket = mpQRLogin.get(TICKET);
		String sURL = mpQRLogin.get("URL");
		sURL = URLUtils.checkRedirectUrl(servletRequest,sURL);

		// No ticket yet means the user has not scanned, so the poll returns with no reply and the
		// client polls again.
		if (StringUtils.isEmpty(sTicket)) {
			return;
		}
		// The cache entry is removed once a ticket is seen, so each ticket is used by one poll
		// only.
		CacheLoginData.remove(cacheType);

		int iLoginStatus = 0;
		String sMsg = "";
		String userName = "";

		try {
			final Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
            YunzhijiaAppContext qrCtx = YunzhijiaTicketService
            		.getContextByTicket(sTicket,isYzjPublicCloud);

			if (qrCtx != null) {
				List<TenantInfo> tenantList = AccountUtils.getTenantInfoByEid(qrCtx.getEid());

				// Among the tenants of the scanned enterprise, only the one whose id equals the
				// request's tenant code is used; no match gives the login-failed message.
				TenantInfo lstTenant = getTenantIfExist(tenantList,servletRequest);
				if(lstTenant !=null){
					String tenantId = lstTenant.getId();
					LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.of(tenantId));
					Account currentCenter = loginAccount.getAccount();
					Map<String, String> mpUser = LoginUserService.getErpUserInfo(currentCenter, qrCtx.getOpenid(), lang.name());

					// success "1" from the user lookup means the open id maps to a synced user,
					// who gets a WEB session; otherwise the account-not-synced message is raised.
					if ("1".equalsIgnoreCase(mpUser.get(SUCCESS))) {
						iLoginStatus = 1;
						userName = mpUser.get(FTRUENAME);
						SessionUtils.createNewSession(servletRequest, servletResponse, currentCenter, LoginLangUtils
								.getLoginLanguage(servletRequest), NetAddressUtils.getRemoteHost(servletRequest), mpUser,LoginClientEnum.WEB);
						logger.info("二维码扫描登陆上下文生成成功。");
					} else {
						sMsg = ResManager.loadKDString("账号未同步，请联系管理员进行账号同步。", "LoginAction_17", BOS_LOGIN, new Object[0]);
						logger.info("二维码扫描登陆上下文生成成功，但是用户没有被同步。");
					}
				}else{
					sMsg = ResManager.loadKDString("登录失败，请联系管理员。", "LoginAction_18", BOS_LOGIN, new Object[0]);
				}

			}

			// Any message fails the poll with a plain-text reply; a null ticket context sets no
			// message, so the client is redirected without a session.
			if (StringUtils.isNotEmpty(sMsg)) {
				throw new KDException(LoginErrorCode.loginBizException, sMsg);
			}

			// 重定向
            servletResponse.sendRedirect(sURL);
		} catch (KDException ex) {
			logger.error(ex);
			ErrorCode code = ex.getErrorCode();
			String resp = ex.getMessage();
			ActionUtil.writeResponseResult(servletResponse, resp);
		} catch (Exception e) {
			logger.error(e);
			KDException kdEx = new KDException(LoginErrorCode.loginBizException,
					"Failed to scan QR code for login, reason:" + e.getMessage());
			String resp = kdEx.getMessage();
			ActionUtil.writeResponseResult(servletResponse, resp);
		}
	}

	private TenantInfo getTenantIfExist(List<TenantInfo> tenantList, HttpServletRequest servletRequest) {
		// Returns the first tenant whose id equals the request's tenant code, or null for a null
		// list or no match.
		TenantInfo returnValue = null;
		if(tenantList!=null){
			String tenantCode = RevProxyUtil.getTenantCode(servletRequest);
			for(TenantInfo tenantInfo :tenantList){
				if(tenantInfo.getId().equals(tenantCode)){
					returnValue = tenantInfo;
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * 获取租户便于接收IM下发的KeyData私钥。
	 *
	 *
	 * @param servletRequest
	 *            HttpServletRequest
	 * @param servletResponse
	 *            HttpServletResponse
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
	public void getIMSecData(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws IOException {
		try {

			// Session data comes from the KD cookie; with no cookie the map is empty and every
			// value below is null.
			Map<String, String> mpEidKey = getCurrrentInfoMap(servletRequest);
			String sEid = mpEidKey.get("Eid");
			String sKeyData = mpEidKey.get(KEY_DATA);
			String tenantId = mpEidKey.get("tenantId");
			String userId = mpEidKey.get("userId");
			String accountId = mpEidKey.get(ACCOUNT_ID);

			// 将租户的eid和key缓存起来。
			String cacheType = CacheLoginData.getType4YzjEKey(accountId);
			Map<String, String> mpYzjEidKeyData = new HashMap<>();
			mpYzjEidKeyData.put("Eid", sEid);
			mpYzjEidKeyData.put(KEY_DATA, sKeyData);
			// Caches the enterprise id and the account key file per account under the YzjEKey
			// cache type.
			CacheLoginData.setAttributes(cacheType, mpYzjEidKeyData);

			// 对sKeyData的私钥进行处理。
			byte[] keyByte = Base64.decodeBase64(sKeyData);
			String sIMSdkKey = "";
			Key privateKey = null;
			String sYzjPara = String.format("{\"privatevalue\":\"%s\",\"flag\":\"0\",\"bizNo\":\"NEXTCLOUDERP\"}",
					mpEidKey.get("userOpenId"));
			try {
				privateKey = EncryptUtils.restorePrivateKey(keyByte);
				sIMSdkKey = EncryptUtils.encryptWithEncodeBase64UTF8(sYzjPara, privateKey);
			} catch (Exception e) {
				logger.error("获取用租户的KeyFile失败，导致无法无法调用云之家即时通讯组件。");
				return;
			}
			// 将IMSDKKey按租户和用户缓存。
			String ctKeyData = CacheLoginData.getType4UserImsdkKeyData(tenantId, userId);
			Map<String, String> mp = new HashMap<>();
			mp.put("Eid", sEid);
			mp.put(KEY_DATA, sIMSdkKey);
			CacheLoginData.setAttributes(ctKeyData, mp);
			// 返回给二开。
			String sResult = String.format("{\"errorcode\":0,\"eid\":\"%s\",\"key\":\"%s\"}", sEid, sIMSdkKey);
			ActionUtil.writeResponseJson(servletResponse, sResult);
			logger.info("获取租户的KeyFile成功,并成功缓存。");
		} catch (KDException ex) {
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);
		} catch (Exception e) {
			logger.error(e);
			KDException kdEx = new KDException(LoginErrorCode.loginBizException,
					"Failed to acquire KeyFile of tenant and cache, reason:" + e.getMessage());
			String resp = LoginUtils.getLoginResponse(String.valueOf(kdEx.getErrorCode().getCode()),
					kdEx.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);
		}
	}

	/**
	 * 判断移动端、PC端并进行跳转。
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	public void yzjShareOpen(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		// 登录页语言包传入前端
		final Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		LoginLangUtils.setLang(lang);
		String requestUrl = servletRequest.getRequestURL().toString();
		if(!StringUtils.isEmpty(requestUrl) && "1".equalsIgnoreCase(servletRequest.getHeader("https")) && requestUrl.startsWith("http://")) {
			requestUrl = requestUrl.replaceFirst("http:", "https:");
		}
		StringBuilder redirectUri = new StringBuilder();
		// User-Agent以Qing开头时按移动端跳转
		if (servletRequest.getHeader("User-Agent").startsWith("Qing")) {
			String redirect = getEncodedUrl(servletRequest, true);
			redirect = redirect + "&device=mob";
			if (LoginUtils.isSelfEnvironment(redirect, servletRequest, servletResponse)) {
				servletResponse.sendRedirect(redirect);
			}
		} else {
			if (StringUtils.isNotEmpty(requestUrl)) {
				// A URL with a path after /mobile.html is cut there and sent to index.html, e.g.
				// ctx/mobile.html/a becomes ctx/index.html?, plus &source=phone for phone logins.
				int segFrom = requestUrl.indexOf("/mobile.html");
				boolean bMobileTest = requestUrl.endsWith("mobile.html");
				if (segFrom > 0 && !bMobileTest) {// 如果ＵＲＬ里有mobile.html，修改URL格式后，重定向index.html
					String dform = requestUrl.substring(0, segFrom);
					requestUrl = dform + "/index.html?";
					// 手机端登陆
					if (AgentUtil.getLoginIsByPhone(servletRequest)) {
						requestUrl += "&source=phone";
					}
					redirectUri.append(requestUrl);
					servletResponse.sendRedirect(redirectUri.toString());
				} else {
					String src = servletRequest.getParameter("src");
					String device = servletRequest.getParameter("device");
					// device mob or mobile goes to the mobile form; src wf chooses mobile or PC
					// from the user agent; anything else goes to the PC form. Each target is used
					// only if isSelfEnvironment accepts it, otherwise no redirect is sent.
					if ("mob".equals(device) || "mobile".equals(device)) {

						String redirect = getEncodedUrl(servletRequest, true);
						if (LoginUtils.isSelfEnvironment(redirect, servletRequest, servletResponse)) {
							servletResponse.sendRedirect(redirect);
						}
					} else {
						if ("wf".equals(src)) {
							String redirect = "";
							if (AgentUtil.isMobile(servletRequest)) {
								redirect = getEncodedUrl(servletRequest, true);
								redirect = redirect + "&device=mob";
							} else {
								redirect = getEncodedUrl(servletRequest, false);
								redirect = redirect + "&device=pc";
							}
							if (LoginUtils.isSelfEnvironment(redirect, servletRequest, servletResponse)) {
								servletResponse.sendRedirect(redirect);
							}
						} else {
							String redirect = getEncodedUrl(servletRequest, false);
							redirect = redirect + "&device=pc";
							if (LoginUtils.isSelfEnvironment(redirect, servletRequest, servletResponse)) {
								servletResponse.sendRedirect(redirect);
							}
						}
					}
				}
			}
		}
	}

    /**
     * Rebuilds the request as a mobile.html or index.html URL with every parameter re-encoded;
     * mb_formId or formId picks the form, and mb_type replaces type on mobile.
     */
    private String getEncodedUrl(HttpServletRequest servletRequest, boolean mobile) throws UnsupportedEncodingException {
        Map<String, String> encodedParameters = getEncodedParameters(servletRequest);
        boolean debug = "true".equals( servletRequest.getParameter("kdweb_debug") );

        String debugcdnUrl = LoginUtils.getKDWebCDN(servletRequest);
		String appendParame = "";
		// kdweb_debug=true and a CDN value become a query prefix, e.g. both give
		// ?kdweb_debug=true&kdweb_cdn=X.
		if( debug ){
			appendParame = "?kdweb_debug=true";
        }
        if (!StringUtils.isEmpty(debugcdnUrl)) {
			String cdnUrlParame = "kdweb_cdn="+debugcdnUrl;
			if (!StringUtils.isEmpty(appendParame)) {
				appendParame += "&" + cdnUrlParame;
			} else {
				appendParame = "?" + cdnUrlParame;
			}
        }

        String redirect = RevProxyUtil.getURLContextPath(servletRequest);

        // The form parameter joins with & when the prefix already opened the query, else with ?.
        String cFlag = "&";
        if(StringUtils.isEmpty(appendParame) || !appendParame.contains("?")){
            cFlag = "?";
        }
        String mobileType = encodedParameters.get("mb_type");
        if (mobile){
            String moblieFormId = encodedParameters.get("mb_formId");
			if (StringUtils.isEmpty(moblieFormId)) {
				moblieFormId = encodedParameters.get(FORM_ID);
			}
            if (moblieFormId != null) {
                // Example: with no debug prefix and mb_formId m1, the URL becomes
                // <context>mobile.html?form=m1& before the other parameters are appended.
                redirect += "mobile.html" + appendParame + cFlag + "form=" + moblieFormId + "&";
            }
		} else {
			String formId = encodedParameters.get(FORM_ID);
			if (formId != null) {
				redirect += INDEX_HTML + appendParame + cFlag + "formId=" + formId + "&";
			}
        }
        //手机端登陆
        if(AgentUtil.getLoginIsByPhone(servletRequest)){
            redirect += "&source=phone&";
        }

        StringBuilder stringBuilder = new StringBuilder(redirect);

        // Every other parameter is appended as key=value&, skipping mb_formId and formId, which
        // are already in the path; the last character, a trailing &, is cut at the end.
        for (Map.Entry<String, String> entry : encodedParameters.entrySet()) {
            String key = entry.getKey();
			if ("mb_formId".equals(key) || FORM_ID.equals(key)) {
                continue;
			}

            // 移动端使用mb_type替换type参数
            if("type".equals(key) && mobile && StringUtils.isNotEmpty(mobileType)){
                stringBuilder.append(key).append("=").append(mobileType).append("&");
            }else {
                stringBuilder.append(key).append("=").append(encodedParameters.get(key)).append("&");
            }
        }

        redirect = stringBuilder.toString();
        redirect = redirect.substring(0, redirect.length() - 1);

        return redirect;
    }
	/**
	 * Encodes the parameters and returns them in a map.
	 */
	private Map<String, String> getEncodedParameters(HttpServletRequest servletRequest) throws UnsupportedEncodingException {
		Map<String, String> encodedParameters = new HashMap<String, String>();

		Map<String, String[]> parms = servletRequest.getParameterMap();

		// Null keys are skipped and only the first value of each parameter is kept, URL-encoded.
		for (Map.Entry<String, String[]> entry : parms.entrySet()) {
			String key = entry.getKey();
			if (StringUtils.isNull(key)) {
				continue;
			}
			String[] parm = entry.getValue();
            if(parm.length > 0){
                encodedParameters.put(key, encode(parm[0]));
            }
		}

		return encodedParameters;
	}

	/**
	 * URL-encodes the passed in string with UTF-8.
	 */
	protected String encode(String stringToEncode) throws UnsupportedEncodingException {
		// Uses form encoding, so a space becomes + and & becomes %26.
		return URLEncoder.encode(stringToEncode, UTF_8);
	}

	/**
	 * 获取登陆租户的信息。
	 *
	 * @return
	 */
	private Map<String, String> getCurrrentInfoMap(HttpServletRequest servletRequest) {
		Map<String, String> mpEidKey = new HashMap<>();
		// Reads account, open id, user name, user id and tenant from the session named by the KD
		// cookie, then adds key file, enterprise id, account id and tenant id from the account
		// built from that session.
		String globalSessionId = LoginUtils.getKDCookieValue(servletRequest);
		if (globalSessionId != null) {
			SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
			Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[] { ACCOUNT_ID, "userOpenId", "userName",
					"userId", "tenantId" });
			String userOpenId = sessionInfo.get("userOpenId");
			String userId = sessionInfo.get("userId");
			mpEidKey.put("userOpenId", userOpenId);
			mpEidKey.put("userId", userId);

			LoginAccount loginAccount = LoginAccountFactory.createInstanceBySession(sessionInfo, Optional.empty());
			Account currentAccount = loginAccount.getAccount();
			mpEidKey.put(KEY_DATA, currentAccount.getKeyFile());
			mpEidKey.put("Eid", currentAccount.getEid());
			mpEidKey.put(ACCOUNT_ID, currentAccount.getAccountId());
			mpEidKey.put("tenantId", currentAccount.getTenantId());
		}
		return mpEidKey;
	}

	/**
	 * 检查当前登录会话数是否超限，超限时缓存踢出登录所需信息
	 * @param servletRequest
	 * @param servletResponse
	 * @param currentCenter
	 * @param userId
	 * @param lang
	 * @param uar
	 * @param randomCode
	 * @throws IOException
	 */
    private Map<String, Object> checkSessionLimit(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Account currentCenter,
			String userId, Lang lang,UserAuthResult uar,String randomCode) throws IOException {
		String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
		// Defaults to errorcode "0"; only a result whose success entry is explicitly false turns
		// it into "310" with the multi-device message and the random code.
		Map<String, Object> checkSessionResult = SessionUtils.checkSessionLimit(servletRequest, currentCenter, userId, lang);
        Map<String, Object> result = new HashMap<>(8);
        result.put(ERRORCODE, "0");
        if (null != checkSessionResult && null != checkSessionResult.get(SUCCESS)
                && !(Boolean) checkSessionResult.get(SUCCESS)) {
                result.put(ERRORCODE, "310");
                result.put(DESCRIPTION, ResManager.loadKDString("不允许多个设备同时登录同一账号。", "LoginAction_22", BOS_LOGIN, new Object[0]));
			result.put("randomCode", randomCode);

            String resp = JSONUtils.toString(result);
			// The kicked-out record is cached as userName,user,userType,userId,randomCode for
			// KICKED_OUT_EXPIRE_TIME, so a confirming call with isKickedOut "1" can finish through
			// directLogin.
			CacheLoginData.setAttribute(KICKED_OUT_KEY, currentCenter.getAccountId() + "-" + userName,
					userName + "," + uar.getUser() + "," + uar.getUserType().toString() + "," + userId + "," + randomCode,
					KICKED_OUT_EXPIRE_TIME);						
		}
		return result;
	}

	private String getThirdAppScanCodeUrl(HttpServletRequest request) throws IOException {
            String scanType = request.getParameter(SCANTYPE);

            LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty());
            String accountId = loginAccount.getAccountId();
            String token = request.getParameter(HCODE_TOKEN);
            String language = request.getParameter("language");

            // The callback to updateLoginStatus carries the token, language and scantype, plus
            // accountid when the account id is known.
            StringBuilder redirectUrl = getPrefix(request);
            redirectUrl.append("auth/updateLoginStatus.do?")
                    .append("token=").append(token)
                    .append("&language=").append(language)
                    .append("&scantype=").append(scanType);
            if (StringUtils.isNotEmpty(accountId)) {
                redirectUrl.append("&accountid=").append(accountId);
            }

        String qrCodeUrl = null;
            if (ScanEnum.WEIXIN_WORK.getValue().equals(scanType)) { //企业微信
                String tenantAlias = RevProxyUtil.getTenantCode(request);
            if (StringUtils.isEmpty(tenantAlias)) {
                logger.error("获取第三方扫码登录二维码链接地址异常，tenant为空");
                return null;
            }
                Map<String, String> config = WxWorkConfigService.getWorkWxConfig(loginAccount.getAccount());
                if (config != null) {
                // zh_CN maps to zh and any other value, including none, to en; a null config
                // returns null so the caller reports a configuration error.
                String lang = "zh_CN".equals(language) ? "zh" : "en";
                qrCodeUrl = new StringBuilder(WxqyhUtils.getWxWorkOPHost())
                        .append("wwopen/sso/qrConnect?")
                        .append("state=STATE")
                        .append("&appid=").append(config.get("corpId"))
                        .append("&agentid=").append(config.get("agentId"))
                        .append("&lang=").append(lang)
                        .append("&redirect_uri=").append(URLEncoder.encode(redirectUrl.toString(), UTF_8)).toString();
                }
            }
            return qrCodeUrl;
	}

	/**
	 * 验证当前是否继续走登录流程
	 * @param servletRequest
	 * @param servletResponse
	 * @param currentCenter
	 * @param userName
	 * @param isKickedOut
	 * @param lang
	 * @throws IOException
	 */
	private boolean continueToLogin(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Account currentCenter, String userName,
			String isKickedOut, Lang lang) throws Exception {
        // isKickedOut "1" finishes from the kicked-out record, "2" from the password-warning
        // record and "3" from the privacy-policy record; otherwise a temporaryLogin parameter
        // finishes from the third-app record. Checked in that order; true means the request was
        // answered.
        if(StringUtils.isNotEmpty(isKickedOut) && isKickedOut.equals(DB_YES)) {
        	directLogin(servletRequest, servletResponse, lang, currentCenter, KICKED_OUT_KEY);
        	return true;
        }
        
        if(StringUtils.isNotEmpty(isKickedOut) && isKickedOut.equals("2")) {
        	loginByPasswordWarning(servletRequest, servletResponse, currentCenter, userName);  
        	return true;
        }
        
        if(StringUtils.isNotEmpty(isKickedOut) && isKickedOut.equals("3")) {
        	directLogin(servletRequest, servletResponse, lang, currentCenter, "privacy_policy");
        	return true;
        }
        
        //判断是否第三方应用跳转
		if(StringUtils.isNotEmpty(servletRequest.getParameter("temporaryLogin"))) {
			directLogin(servletRequest, servletResponse, lang, currentCenter, "third_app_login_success");
			return true;
		}
		
		return false;
	}

	/**
	 * 登录前检查，密码提示,session超限,
	 * @param uar 
	 * @param userId 
	 * @param verifyPSWStrategyResult 
	 * @param isKickedOut 
	 * @param lang 
	 * 
	 * @throws IOException
	 */
	private boolean beforeLoginCheck(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			Account currentCenter,UserAuthResult uar,String userId,Map<String, Object> verifyPSWStrategyResult,String isKickedOut, Lang lang) throws IOException {
		final String isMobile = servletRequest.getParameter("isMobile");
		String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
		// One random code is shared by every tip this check may produce, so the client's
		// confirmation matches whichever record was cached.
		String randomCode = StringUtils.randomWord(8);
		
        //密码过期提示
        if (StringUtils.isEmpty(isKickedOut) && StringUtils.isEmpty(isMobile)) {
			Map<String, Object> respResult = new HashMap<>(8);
			respResult.put(ERRORCODE, "0");
			
			if (null != verifyPSWStrategyResult && null != verifyPSWStrategyResult.get(SUCCESS)
					&& (Boolean) verifyPSWStrategyResult.get(SUCCESS)) {
				respResult = PswStrategyService.checkPasswordWarning(servletRequest, servletResponse, currentCenter,
						userId, uar, randomCode);
			}
            
            if ("305".equals(respResult.get(ERRORCODE))) {
                String resp = JSONUtils.toString(respResult);
                ActionUtil.writeResponseJson(servletResponse, resp);
                return true;
            }
        }
        
        //判断是否为多端登录情形
        boolean isMultiClientUserId = SessionUtils.isMultiClientUserId(RevProxyUtil.getTenantId(servletRequest), userId);
        
        //会话时间限制重复登录检查
        if ((StringUtils.isEmpty(isKickedOut) || !isKickedOut.equals(DB_YES)) && StringUtils.isEmpty(isMobile) && !isMultiClientUserId) {
        	Map<String, Object> respResult = checkSessionLimit(servletRequest, servletResponse, currentCenter, userId, lang, uar, randomCode);
        	if ("310".equals(respResult.get(ERRORCODE))) {
        		String resp = JSONUtils.toString(respResult);
        		ActionUtil.writeResponseJson(servletResponse, resp);        	
        		return true;
        	}
        }
               
        // A standard login may need the privacy policy signed; that reply ends the login here.
        String isStandard = servletRequest.getParameter("isStandard") ;
        if("true".equals(isStandard) && StringUtils.isEmpty(isKickedOut) && StringUtils.isEmpty(isMobile)) {
        	Map<String, Object> respResult = PrivacyPolicyService.checkNeedSignPrivacy(servletRequest, servletResponse, currentCenter, userId, lang, uar, randomCode);
        	if (TipTypeEnum.SIGNPRIVACY.getCode().equals(respResult.get(ERRORCODE))) {
        		String resp = JSONUtils.toString(respResult);
        		ActionUtil.writeResponseJson(servletResponse, resp);
        		return true;
        	}
        }
		
		// Before the third-party plugin check, the login record is cached for 300 under
		// third_app_login_success, so a temporaryLogin call after a 307 reply can finish via
		// directLogin.
		if(StringUtils.isEmpty(servletRequest.getParameter("temporaryLogin")))
		{
			CacheLoginData.setAttribute("third_app_login_success", currentCenter.getAccountId() + "-" + uar.getUser(), userName + "," + uar.getUser() + "," + uar.getUserType().toString() + "," + userId + "," + randomCode, 300);
			
			// Only a Boolean success of false from the plugin stops the login with the 307 dialog;
			// a null map or other value lets login continue.
			Map<String, Object> map = thirdAppsService.checkExtPlugin(servletRequest, Long.parseLong(userId));
			if (map != null && map.get(SUCCESS) instanceof Boolean) {
				if (!(Boolean) map.get(SUCCESS)) {
					showExtMessage(servletResponse,map,randomCode);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 客户自定义登录验证
	 * @param servletRequest
	 * @param currentCenter
	 * @param userId
	 */
	private void customLoginAuth(HttpServletRequest servletRequest, Account currentCenter, String userId) {
		ILoginAuthenticationService loginAuthenticationService = null;
		try {
			// The custom class name is cached locally per account under
			// <accountId>custom_dynamiccode_login_class and otherwise read from the default
			// parameters; any error while resolving it is swallowed, leaving no custom check.
			String key = currentCenter.getAccountId() + "custom_dynamiccode_login_class";
			Object customLoginClass = LocalCacheUtils.get(key);
			if (ObjectUtils.isEmpty(customLoginClass)) {
				customLoginClass = DefaultParameterService.getDefaultParamsConfig(currentCenter,
						"custom_dynamiccode_login_class");
			}	
		   
			if (!ObjectUtils.isEmpty(customLoginClass)) {
				loginAuthenticationService = (ILoginAuthenticationService) BeanUtils.getBean(customLoginClass.toString());
				LocalCacheUtils.put(key, customLoginClass);
			}
		} catch (Exception e) {
			//Do nothing
            DisCardUtil.discard();
		}
			
		// 判断是否需要客户自己实现的登陆
		if (loginAuthenticationService != null) {
			// A null result passes; a result reporting failure rejects the login with the plugin's
			// message.
			LoginAuthResult costomUserAuthResult = loginAuthenticationService.customLoginAuth(servletRequest, currentCenter, Long.parseLong(userId));
			if (costomUserAuthResult != null && !costomUserAuthResult.getSucess()) {
				throw new KDException(LoginErrorCode.loginBizException,costomUserAuthResult.getMessage());
			}
		}
	}


	private static void updateUserLoginIpByUserId(final HttpServletRequest request, final Account currentCenter,
			final long userId) {
		// Runs the IP update on the shared pool so the request does not wait for it.
		pool.execute(new Runnable() {
			public void run() {
				LoginUserService.updateUserLoginIpByUserId(request, currentCenter, userId);
			}
		});
	}
	
    /**
     * 判断当前账号是否是管理员或者是否支持在单点时进行登录。
     * @param currentCenter current center
     * @param userName      user name
     * @return
     */
	private boolean isForbidLoginUnderSSO(Account currentCenter, String userName) {
            // 管理员不受单点登录限制。
        if (AdminUtils.getAdminList().contains(userName)) {
            return false;
		}
        // Listed admins are never blocked; others are blocked only when the account uses
        // ThridParty sources and login under SSO is not allowed.
        if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())
                && !LoginUtils.isSupportLoginUnderSSO(currentCenter)) {
            return true;
                }
        return false;
            }

	/**
	 * 第三方应用授权信息验证接口
     */
    public void authorize(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {
		Map<String, Object> result = new HashMap<>(8);
        String redirectUri = servletRequest.getParameter("redirect_uri");
        String appId = servletRequest.getParameter("app_client_id");
		// app_client_id, redirect_uri and the KD session cookie are required in that order; the
		// first missing one is reported in a JSON message and nothing else is done.
		if (org.apache.commons.lang3.StringUtils.isBlank(appId)) {
			result.put("message", "app_client_id is null");
			ActionUtil.writeResponseJson(servletResponse, JSONUtils.toString(result));
			return;
		}
		if (org.apache.commons.lang3.StringUtils.isBlank(redirectUri)) {
			result.put("message", "redirectUri is null");
			ActionUtil.writeResponseJson(servletResponse, JSONUtils.toString(result));
			return;
		}
        LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty());
        Account currentCenter = loginAccount.getAccount();
        String sessionId = LoginUtils.getKDCookieValue(servletRequest);
		if (org.apache.commons.lang3.StringUtils.isBlank(sessionId)) {
			result.put("message", "session is invalid");
			ActionUtil.writeResponseJson(servletResponse, JSONUtils.toString(result));
			return;
		}

        ILoginAuthenticationService loginAuthenticationService = new LoginAuthenticationServiceImpl();
        result = loginAuthenticationService.generateRedirectURL(servletRequest, currentCenter, sessionId);
		// A non-"0" errorCode is returned as JSON; otherwise the client is redirected to the
		// generated redirectUri, or to the original redirect_uri when none is given or the result
		// is null.
		if (result != null && !"0".equals(result.get("errorCode"))) {
            // 授权验证失败，返回errorcode报错
            ActionUtil.writeResponseJson(servletResponse, JSONUtils.toString(result));
                return;
		}
        if (result != null && result.get("redirectUri") != null) {
            redirectUri = result.get("redirectUri").toString();
        }
            servletResponse.sendRedirect(redirectUri);
    }

	private boolean isNeedGetAuthCode(String redirect) {
        try {
            // A null redirect makes URLDecoder throw, which is swallowed, so the answer is false;
            // only a decoded target containing response_code=code gives true.
            redirect = URLDecoder.decode(redirect, UTF_8);
			if (StringUtils.isNotBlank(redirect) && redirect.contains("response_code=code")) {
                return true;
            }
		} catch (Exception e) {
            DisCardUtil.discard();
        }
		return false;
    }
	
	public void verifyPhoneNumber(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws IOException {
		String phone = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
		String msg = verifyPhoneNumber(phone);
        // The reply code is "1" when validation returned a message and "0" otherwise.
        String resp = LoginUtils.getLoginResponse(StringUtil.isNotEmpty(msg) ? "1" : "0", msg);
		ActionUtil.writeResponseJson(servletResponse, resp);
	}

	private String verifyPhoneNumber(String phone) {
		// A number without a dash gets the 86- area code, e.g. 12345 becomes 86-12345, while
		// 1-12345 is kept; null is passed on unchanged.
		if (phone != null && !phone.contains("-")) {
			phone = "86-" + phone;
		}
		String msg = LoginUtils.verifyPhoneNumber(phone);
		return msg;
	}

	public void getCountryAreaCodes(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws IOException {
		// Serializes the area-code map with fastjson and returns it as JSON.
		Map<String, Object> countryAreaCodes = LoginUtils.getCountryAreaCodes();
		String data = JSON.toJSONString(countryAreaCodes);
		ActionUtil.writeResponseJson(servletResponse, data);
	}
}
