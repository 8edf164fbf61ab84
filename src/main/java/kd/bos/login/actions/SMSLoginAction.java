/*
 * Issues and checks one-time login codes. sendMessage optionally checks a captcha and then sends a
 * numeric code by SMS or email. The code is cached under accountId+userName for 300 seconds, and a
 * separate limit key blocks another send for the account's message timeout. login compares the
 * submitted smsCode with that cache, or with a cloud check for newly activated users, then opens a
 * session and returns the redirect URL and access token as JSON. Each KDException raised on the
 * way is caught in the public entry points and written as a success=false reply with its message.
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
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.service.MailService;
import kd.bos.login.service.session.SessionService;
import kd.bos.login.service.session.SessionServiceFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.UserService;
import kd.bos.login.utils.AdminUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MessageUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.ValidationUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.utils.log.AppLogParams;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.login.utils.sms.LoginMessageUtils;
import kd.bos.util.NetAddressUtils;

/**
 * 短信登录
 */
public class SMSLoginAction {
	
	/**
	 * Resource group passed to every ResManager.loadKDString call for the localized messages in
	 * this class.
	 */
	private static final String BOS_LOGIN = "bos-login";

	private static final String SUCCESS = "success";
	private static final String FORGID = "forgid";
	
	/**
	 * Every exception caught by the public entry points and by sendPhoneCode is logged here before
	 * the error reply is written.
	 */
	private static Log logger = LogFactory.getLog(LoginAction.class);
	
	private static final String ERRCODE = "errcode";
	
	/**
	 * Lifetime in seconds of a cached code and of the wrong-attempt counter; the resend window
	 * (msgTimeout) is configured separately.
	 */
	private static final int LIMIT_TIMEOUT = 300;
	
	/**
	 * Suffix added to accountId+userName to form the cache key of the wrong-code counter that
	 * checkCode reads, increments and removes.
	 */
	private static final String TOTAL_TIMES = "total_times";

    private SessionService sessionService = SessionServiceFactory.createSessionService();

	/**
	 * 短信登录页面发送手机短信
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException 
	 */
	public void sendMessage(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		// Sets the request's language first, so every ResManager string loaded later in this
		// request uses it.
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		LoginLangUtils.setLang(lang);
		
		try {
			Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty())
					.getAccount();
			// 获取短信时限，时限内只能获取一次
			int msgTimeout = LoginMessageUtils.getMsgTimeout(currentCenter);
			// Passed to the captcha check and on to the phone path; the resend window sent back to
			// the client is msgTimeout, not this value.
			int timeout = MessageUtils.getSMSTimeOut();
			
			//验证码校验
			if(!LoginUtils.proveVerifyCode(servletRequest, servletResponse, true, needVerifyCode(currentCenter), timeout)) {
				// A failed captcha check ends the request without sending any code.
				return;
			}

			String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
			// For example, account "100" and user "13800000000" give "10013800000000limit". While
			// this cache entry exists, no new code can be sent.
			String limitKey = currentCenter.getAccountId() + userName + "limit";
			
			String factorType = servletRequest.getParameter("factor");
			//邮箱
			if("email".equals(factorType) ) {
				// The email path rebuilds the account and limit key itself, checks limits under
				// the separate "emailLogin" cache type, and writes its own reply.
				sendByEmail(servletRequest, servletResponse);
				return;
			}
			
			// A false return means sendPhoneCode already wrote a reply (no matching user), so the
			// success JSON below must not be written twice.
			boolean ret = sendPhoneCode(servletRequest, servletResponse, lang, currentCenter, msgTimeout, timeout, userName, limitKey);
			
			if(!ret) {
				return;
			}
			
			// The reply returns msgTimeout so the client knows how many seconds must pass before
			// it may ask again.
			Map<String, Object> mpData = new HashMap<>( 8 );
			mpData.put( SUCCESS, true);
			mpData.put("timeout", msgTimeout);
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			
		} catch(KDException ex) {
			logger.error(ex);				
			outputSMSError(servletResponse, ex.getMessage());	
		}catch (Exception e) {
			logger.error(e);
			KDException kdException = new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("系统错误，请联系系统管理员。", "SMSLoginAction_5", BOS_LOGIN));
			outputSMSError(servletResponse, kdException.getMessage());
		}
	}
	
	private void sendByEmail(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		// Has its own catch blocks, so every failure here ends as a success=false reply and
		// nothing is rethrown to sendMessage.
		try {
			Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);

			Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty())
					.getAccount();
			
			String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
			String limitKey = currentCenter.getAccountId() + userName + "limit";
			
			//查询调用频率限制
			String attribute = CacheLoginData.getAttribute("emailLogin", limitKey);
			
			int msgTimeout = LoginMessageUtils.getMsgTimeout(currentCenter);
			// A missing or blank limit entry means no email code was sent for this user within the
			// last msgTimeout seconds.
			if(attribute==null || attribute.trim().length()==0) {
				 // Administrators may enter their user name. Everyone else must enter a valid
				 // email address, which is then used to find the user.
				 boolean isAdmin = AdminUtils.getAdminList().contains(userName);
				 if(!isAdmin && !ValidationUtils.isEmail(userName)) {
					 throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString("邮箱格式不正确。",
								"ResetPasswordAction_82", "bos-login"), new Object[] { userName }));
				 }
				 Map<String, String> mapUser = null;
				 if(isAdmin){
					// The administrator is first found by name, then reloaded by user id when an
					// id is returned; the second map replaces the first.
					mapUser = LoginUserService.getErpUserInfoByUserName(currentCenter,userName,lang.getLangTag());
					if(mapUser.get("userid") != null){
						mapUser = LoginUserService.getErpUserInfoByUserId(currentCenter, mapUser.get("userid"), lang.getLangTag());
					}
				 }else{
					 mapUser = LoginUserService.getErpUserInfoByEmail(currentCenter, userName, lang.getLangTag());
				 }
				 
				String email = null;
				// When no user matches, no code is stored or mailed, but the same success reply
				// below is still written.
				if (mapUser != null && mapUser.size()>0) {
					email = mapUser.get("femail");
					if(isAdmin && StringUtils.isEmpty(email)) {
						throw new KDException(LoginErrorCode.loginBizException,
								ResManager.loadKDString("管理员未设置邮箱账号。", "SMSLoginAction_11", BOS_LOGIN));
					}
					
					String code = StringUtils.randomNumber( MessageUtils.getSMSCodelength() );
					// Two entries: the code itself lives 300 seconds, and the limit entry lives
					// msgTimeout seconds. With msgTimeout 60, a new code can be requested after 60
					// s while the old one stays cached for 300 s.
					CacheLoginData.setAttribute("emailLogin", currentCenter.getAccountId() + userName, code, LIMIT_TIMEOUT);
					CacheLoginData.setAttribute("emailLogin", limitKey, code, msgTimeout);
					MailService mailService = new MailService();
					//邮件发送
					mailService.sendEmailByLogin(email, code);
					
					// The log records the user name for administrators and the email address for
					// everyone else.
					AppLogParams logParams = LoginLogUtils.initParams(servletRequest, currentCenter, isAdmin ? userName : email, "email");
					logParams.setAdmin(isAdmin);
            		LoginLogUtils.addAppLog(logParams);

				}
			} else {
				throw new KDException(LoginErrorCode.loginBizException,
						String.format(ResManager.loadKDString("%s秒内仅能获取一次验证码，请稍后重试。", "SMSLoginAction_10", BOS_LOGIN),
								new Object[] { msgTimeout }));
			}
			
			Map<String, Object> mpData = new HashMap<>( 8 );
			mpData.put( SUCCESS, true);
			mpData.put("timeout", msgTimeout);
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
				
		} catch(KDException ex) {
			logger.error(ex);				
			outputSMSError(servletResponse, ex.getMessage());	
		}catch (Exception e) {
			logger.error(e);
			KDException kdException = new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("系统错误，请联系系统管理员。", "SMSLoginAction_5", BOS_LOGIN));
			outputSMSError(servletResponse, kdException.getMessage());
		}
	}
	
	/**
	 * Requests an activation code for the phone. On success it caches an "actived" flag for
	 * timeout seconds, which makes checkCode take the cloud-verification path. Otherwise it throws
	 * with the service's error text.
	 */
	private void sendActiveMessage(Account currentCenter, String userName, String phone, int timeout) {		
		Map<String, Object> mpData = UserService.getActiveCode(currentCenter, phone);
		if(mpData.get(SUCCESS) != null && (Boolean)mpData.get(SUCCESS))
		{
			CacheLoginData.setAttribute("smsLogin", getCacheKey(currentCenter.getAccountId()+userName, "actived"), String.valueOf("true"), timeout);;
		}else{
			throw new KDException(LoginErrorCode.loginBizException, mpData.get("error"));
		}
	}

	/**
	 * Common error reply shape: success=false plus msg, written as JSON.
	 */
	private void outputSMSError(HttpServletResponse servletResponse, String message) throws IOException {
		Map<String, Object> mpData = new HashMap<>();
		mpData.put(SUCCESS, false);
		mpData.put("msg", message);
		String result = JSONUtils.toString(mpData);
		ActionUtil.writeResponseJson(servletResponse, result);		
	}
	
	/**
	 * 动态密码登录方法
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException 
	 */
	public void login(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		// Language is resolved before the try block, so error messages thrown from inside are
		// already localized.
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		LoginLangUtils.setLang(lang);
		String needVerifyCode = servletRequest.getParameter("needVerifyCode");
		int timeout = MessageUtils.getSMSTimeOut();
		try {
			String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
			Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty())
					.getAccount();

			boolean checkFlag = false;
			// checkCode either returns true or throws, except on the cloud path where an empty
			// result returns false; then this method writes no reply.
			checkFlag = checkCode(servletRequest, currentCenter, userName, lang);
			if (checkFlag) {
				loginByPhone(servletRequest, servletResponse, userName, currentCenter);
			}

		} catch (KDException ex) {
			logger.error(ex);
			outputSMSError(servletResponse, ex.getMessage());
		} catch (Exception e) {
			logger.error(e);
			// Unlike sendMessage, the raw message of an unexpected exception is sent to the client
			// here.
			outputSMSError(servletResponse, e.getMessage());
		}
	}

	/**
	 * 执行登录并处理返回结果
	 * @param request
	 * @param response
	 * @param user
	 * @param currentCenter
	 * @throws KDException
	 * @throws IOException
	 */
	private void loginByPhone(HttpServletRequest request, HttpServletResponse response, String user, Account currentCenter) 
			throws KDException, IOException {
		Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);
		// The login name is treated as a phone number for the lookup.
		Map<String, String> userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, user,lang.name());
		// A map with at most one entry is treated as an unknown account and leads to the exception
		// at the end.
		if(userInfo != null && userInfo.size() > 1)
		{
			String userName = userInfo.get("ftruename");
            // Creates the session and returns the access token sent back to the client.
            String accessToken = SessionUtils.createNewSession(request, response, currentCenter, lang,
					NetAddressUtils.getRemoteHost(request), userInfo, LoginClientEnum.WEB);
			//缓存中没有时记录Eid与密钥信息
			Map<String, String> cacheKey = CacheLoginData.getCache(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()));
			// The Eid and key data are cached only when that account's entry is absent or empty,
			// so an existing entry is never overwritten.
			if (cacheKey == null || cacheKey.size() == 0) {
				Map<String, String> mpYzjEidKeyData = new HashMap<>();
				mpYzjEidKeyData.put("Eid", currentCenter.getEid());
				mpYzjEidKeyData.put("KeyData", currentCenter.getKeyFile());
				CacheLoginData.setAttributes(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()), mpYzjEidKeyData);
			}

			// Without a redirect parameter, the client goes to index.html.
			String redirect = request.getParameter("redirect");
			if(StringUtils.isEmpty(redirect))
				redirect = "index.html";
			else
			{
				// The raw query string with every "redirect=" removed becomes the target. For
				// example, "redirect=home.html&lang=en" gives "home.html&lang=en".
				String qs = request.getQueryString();
				if(qs!=null)
					redirect = qs.replace("redirect=", "");
				
				// 本地重定向URL校验
				if (!LoginUtils.isSelfEnvironment(redirect, request, response)) {
					// 信任URL
					if (!trustRedirectUrl(currentCenter, redirect)) {
						// A target that is neither local nor trusted is replaced by the main
						// console page.
						redirect = "index.html?formId=pc_main_console";
					}
				}
			}
			// Reached only after the session exists; a failed lookup has already thrown.
			LoginUtils.clearSmsSendTimes(currentCenter.getAccountId(), user);
			Map<String, Object> map = new HashMap<>();
			// Successful logins report errorcode 0 instead of the success flag used by the other
			// replies.
			map.put("errorcode", 0);
			map.put("RedirectURL", redirect);
			map.put("accesstoken",accessToken);
			map.put("username", userName);
			String result = JSONUtils.toString(map);
			ActionUtil.writeResponseJson(response, result);
			
		}else {
			throw new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("您的账号在系统中不存在!", "SMSLoginAction_8", BOS_LOGIN));
		}
	}

	private void sendMessage(Account currentCenter, String userName, int timeout, String phone, String code,
			String sendMessage, HttpServletRequest servletRequest) {
		// Sending is blocked only when the check returns an explicit false; a missing success
		// entry lets the send go ahead.
		Map<String, Object> sendSmsCheckResult = LoginUtils.isAllowSendSms(currentCenter.getAccountId(), userName);
		if (sendSmsCheckResult.get(SUCCESS) != null && !Boolean.parseBoolean(sendSmsCheckResult.get(SUCCESS).toString())) {
			throw new KDException(LoginErrorCode.loginBizException, sendSmsCheckResult.get("message"));
		}
		
		 boolean isAdmin = AdminUtils.getAdminList().contains(userName);

		//发送短信
		AppLogParams logParams = LoginLogUtils.initParams(servletRequest, currentCenter, isAdmin ? userName : phone, "phone");
		logParams.setAdmin(isAdmin);
		// First send includes the code and the current language. Only administrators get a second
		// attempt through the three-argument overload.
		boolean isOk = MessageUtils.sendMessage(phone, code, sendMessage, MessageUtils.getSignature(currentCenter),
				Lang.get());
		
		if (!isOk && isAdmin) {
			isOk = MessageUtils.sendMessage(phone, sendMessage, MessageUtils.getSignature(currentCenter));
		}
		
		// A failed send is logged with result false and then thrown. A successful send is logged
		// with the default result.
		if(!isOk) {
			//记录失败日志
			logParams.setResult(false);
			LoginLogUtils.addAppLog(logParams);
			throw new KDException(LoginErrorCode.loginBizException, ResManager
					.loadKDString("校验码发送失败。", "SMSLoginAction_3", BOS_LOGIN));
		}
		
		LoginLogUtils.addAppLog(logParams);
	}
	
	/**
	 * Returns an empty string when activation succeeded. Any other value is a message that
	 * checkCode throws.
	 */
	private String dealActiveData(Account currentCenter, Map<String, Object> result, String userName, Lang lang)
	{
		String message = "";
		//激活接口返回为成功时将uid更新到表字段
		if(result.get(ERRCODE) != null && "0".equals(String.valueOf(result.get(ERRCODE))))
		{
			// The data entry is cast to a map without checking; a missing data entry or uid is
			// stored as "0".
			Map<String,Object> data = null!=(result.get("data"))?(Map<String,Object>)result.get("data"):null;
			String uid = "";
			if(null!=data)
			{
				uid	= null!=(data.get("uid"))?data.get("uid").toString():"0";
			}else {//data为空时uid置为0
				uid = "0";
			}
			// The user name decides which column gets the uid: an email address updates by email,
			// anything else by phone.
			if(ValidationUtils.isEmail(userName))
				LoginUserService.updateErpUserInfoByEmail(currentCenter, userName,uid);
			else
				LoginUserService.updateErpUserInfoByPhone(currentCenter, userName,uid);
		}
		//激活接口返回4006错误码时，需要向管理员请求授权
		else if(result.get(ERRCODE) != null && "4006".equals(String.valueOf(result.get(ERRCODE))))
		{
			message = ResManager.loadKDString("系统未注册，请先联系管理员同步许可。", "ResetPasswordAction_80",
					BOS_LOGIN);
		}
		else
		{
			// English requests use the "description" text and all other languages use
			// "DESCRIPTION_CN"; a missing field gives an empty string.
			if(lang!=null&&(lang.name().equalsIgnoreCase("en")||lang.name().equalsIgnoreCase("en_US")))
				message = result.get("description") != null ? result.get("description").toString() : "";
			else
				message = result.get("DESCRIPTION_CN") != null ? result.get("DESCRIPTION_CN").toString() : "";
		}
		return message;
	}
	
	/**
	 * Plain concatenation. For example, ("100alice", "actived") gives "100aliceactived".
	 */
	private static String getCacheKey(String prefix, String suffix) {
		StringBuilder cacheKey = new StringBuilder();
		cacheKey.append(prefix).append(suffix);
		return cacheKey.toString();
	}
	
	// 判断是否为新用户
	private static boolean isNew(HttpServletRequest request) {
		// Only the exact lowercase string "true" marks the user as new.
		String isNew = request.getParameter("isNew");
		if (StringUtils.isNotEmpty(isNew) && "true".equals(isNew)) {
			return true;
		}
		
		return false;
	}
	
	// 判断是否为需要使用激活接口
	private static boolean isNeedActive(HttpServletRequest request) {
		// Defaults to true; only the exact string "false" turns activation off.
		String needActiveStr = request.getParameter("needActive");
		if (StringUtils.isNotEmpty(needActiveStr) && "false".equals(needActiveStr)) {
			return false;
		}
		return true;
	}
	
	private boolean checkCode(HttpServletRequest servletRequest, Account currentCenter, String userName, Lang lang) {
		boolean checkFlag = false;
		String mobileCode = servletRequest.getParameter("smsCode");
		// Flag written by sendActiveMessage. When it is present for a new user, the code is
		// checked by the cloud service instead of the local cache.
		String isActived = CacheLoginData.getAttribute("smsLogin",
				getCacheKey(currentCenter.getAccountId()+userName, "actived"));
		//登录后调用激活接口后标记用户激活信息
		if(isNeedActive(servletRequest) && isNew(servletRequest) && StringUtils.isNotEmpty(isActived)){
			Map<String, Object> result = UserService.verifyCloudCode(currentCenter, userName, mobileCode);
			// A null or empty result leaves checkFlag false without throwing.
			if(null!=result && result.size()>0)
			{
				String message = dealActiveData(currentCenter, result, userName, lang);
				if(!StringUtils.isEmpty(message))
				{
					throw new KDException(LoginErrorCode.loginBizException, message);
				}
				checkFlag = true;
			}
		}else {
			//比较动态密码是否匹配
			String code = CacheLoginData.getAttribute("smsLogin", currentCenter.getAccountId()+userName);
			if(code!=null && code.length()!=0) {
				
				if(!code.equals(mobileCode)) {
					String errorTimes = CacheLoginData.getAttribute("smsLogin", currentCenter.getAccountId()+userName+TOTAL_TIMES);
					//错误超过4次则验证码失效
					if(StringUtils.isNotBlank(errorTimes) && Integer.parseInt(errorTimes) > 3) {
						CacheLoginData.remove("smsLogin", currentCenter.getAccountId()+userName+TOTAL_TIMES);
						CacheLoginData.remove("smsLogin", currentCenter.getAccountId()+userName);
						throw new KDException(LoginErrorCode.loginBizException,
								String.format(ResManager.loadKDString("手机验证码错误或已过期。", "SMSLoginAction_6", BOS_LOGIN),
										new Object[] { userName }));
					}
					
					if(StringUtils.isEmpty(errorTimes)) {
						errorTimes = "0";
					}
					errorTimes = String.valueOf(Integer.parseInt(errorTimes) + 1);
					// The counter is kept for LIMIT_TIMEOUT seconds under the same key prefix as
					// the code.
					CacheLoginData.setAttribute("smsLogin", currentCenter.getAccountId()+userName+TOTAL_TIMES, errorTimes, LIMIT_TIMEOUT);
					
					throw new KDException(LoginErrorCode.loginBizException,
							String.format(ResManager.loadKDString("手机验证码错误或已过期。", "SMSLoginAction_6", BOS_LOGIN),
									new Object[] { userName }));
				} else {
					checkFlag = true;
				}
			}else {
				throw new KDException(LoginErrorCode.loginBizException,
						String.format(ResManager.loadKDString("手机验证码错误或已过期。", "SMSLoginAction_7", BOS_LOGIN),
								new Object[] { userName }));
			}
		}
		
		// After a match, the code, the "randomCode" entry and the counter are all removed, so each
		// code works for only one login.
		if(checkFlag) {
			CacheLoginData.remove("smsLogin", currentCenter.getAccountId()+userName);
			CacheLoginData.remove("smsLogin", currentCenter.getAccountId() + "randomCode");
			CacheLoginData.remove("smsLogin", currentCenter.getAccountId()+userName+TOTAL_TIMES);
		}
		return checkFlag;
	}
	
	private boolean sendPhoneCode(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Lang lang,
			Account currentCenter, int msgTimeout, int timeout, String userName, String limitKey) {
		
		boolean ret = true;
		DLock lock = null;
		try {
			// Lock keyed by accountId+userName, so concurrent send requests for the same user are
			// handled one at a time.
			lock = DLock.create(currentCenter.getAccountId() + userName);
			// If the lock is not acquired within 3 seconds, true is returned, so the caller writes
			// a success reply although no code was sent.
			if (!lock.tryLock(3000L)) {
				return ret;
			}
			
			String attribute = CacheLoginData.getAttribute("smsLogin", limitKey);
			if (attribute == null || attribute.trim().length() == 0) {
				// Administrators skip the phone-format check because they log in by name.
				if(!AdminUtils.getAdminList().contains(userName)) {				
					// 校验手机号
					String msg = verifyPhoneNumber(userName);
					if(StringUtils.isNotEmpty(msg)) {
						throw new KDException(LoginErrorCode.loginBizException,
								msg);
					}
				}
				
				Map<String, String> mapUser = LoginUserService.getErpUserInfoByPhone(currentCenter, userName, lang.getLangTag());
				String phone = null;
				if (mapUser != null && mapUser.size()>0) {
					phone = mapUser.get("fphone");
					// A found administrator with no phone number is rejected before any code is
					// generated.
					if(AdminUtils.getAdminList().contains(userName) && StringUtils.isEmpty(phone)) {
						throw new KDException(LoginErrorCode.loginBizException,
								ResManager.loadKDString("管理员未设置手机号码。", "SMSLoginAction_2", BOS_LOGIN));
					}
					String code = StringUtils.randomNumber( MessageUtils.getSMSCodelength() );
					String sendMessage = MessageUtils.getSMSContent( code );
					// The code is cached only after this call returns, because a failed send
					// throws first.
					sendMessage(currentCenter,userName, timeout, phone, code, sendMessage, servletRequest);
					CacheLoginData.setAttribute("smsLogin", currentCenter.getAccountId() + userName, code, LIMIT_TIMEOUT);
					CacheLoginData.setAttribute("smsLogin", limitKey, code, msgTimeout);
					
					ret = true;
				} else {
					// Unknown user: writes the normal success reply itself and returns false so
					// the caller does not write again.
					Map<String, Object> mpData = new HashMap<>( 8 );
					mpData.put( SUCCESS, true);
					mpData.put("timeout", msgTimeout);
					String result = JSONUtils.toString(mpData);
					ActionUtil.writeResponseJson(servletResponse, result);
					ret = false;
				}
			}else {
				throw new KDException(LoginErrorCode.loginBizException,
						String.format(ResManager.loadKDString("%s秒内仅能获取一次验证码，请稍后重试。", "SMSLoginAction_10", BOS_LOGIN),
								new Object[] { msgTimeout }));
			}
			return ret;
		}catch (Exception e) {
			logger.error("sendMessage", e);
			throw new KDException(LoginErrorCode.loginBizException, e.getMessage());
		}finally {
			if (lock != null) {
				lock.unlock();
			}
		}

	}
	// 校验手机号
	private String verifyPhoneNumber(String phone) {
		// A number without a "-" is given the 86 country prefix, e.g. "13800000000" becomes
		// "86-13800000000". A null number is passed on unchanged.
		if(phone != null && !phone.contains("-")) {
			phone = "86-" + phone;
		}
		
		return LoginUtils.verifyPhoneNumber(phone);
	}
	
	// 判断是否需要验证码
	private boolean needVerifyCode(Account currentCenter){
		// Defaults to true; only a non-empty setting other than "true", such as "false", turns the
		// captcha off.
		String needVerifyCode = DefaultParameterService.getDefaultParamsConfig(currentCenter, "bos_svc_login_needVerifyCode");
		if(!StringUtils.isEmpty(needVerifyCode) && !"true".equals(needVerifyCode)) {
			return false;
		}
		
		return true;
	}
	
	private boolean trustRedirectUrl(Account currentCenter, String redirect) {		
		// The setting is a semicolon-separated list. Blank entries are skipped, each entry is
		// trimmed, and the first match accepts the redirect.
		String trustRedirectUrl = DefaultParameterService.getDefaultParamsConfig(currentCenter, "bos_svc_login_trustRedirectUrl");
		if(StringUtils.isNotBlank(trustRedirectUrl)) {
			String[] trustRedirectUrlArray = trustRedirectUrl.split(";");
			for(String trustUrl:trustRedirectUrlArray) {
				if(StringUtils.isNotBlank(trustUrl) && matchesTrustUrl(redirect, trustUrl.trim())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	private static boolean matchesTrustUrl(String redirect, String trustUrl) {
		String target = redirect;
		if (!trustUrl.contains("://")) {
			int schemeEnd = redirect.indexOf("://");
			if (schemeEnd >= 0) {
				target = redirect.substring(schemeEnd + 3);
			}
		}
		if (!target.startsWith(trustUrl)) {
			return false;
		}
		// An exact match, or a trusted entry ending in "/", accepts whatever follows the prefix.
		if (target.length() == trustUrl.length() || trustUrl.endsWith("/")) {
			return true;
		}
		// Otherwise the prefix must end at a path, query or fragment boundary. With trust
		// "example.com/app", "example.com/app/x" and "example.com/app?y" pass but
		// "example.com/apple" fails on 'l'.
		char next = target.charAt(trustUrl.length());
		return next == '/' || next == '?' || next == '#';
	}
}
