/*
 * Tracks failed login attempts and decides when a login needs a verification code or a third-party
 * app is locked. Counts are kept in CacheLoginData as decimal strings under two type keys:
 * "errorPass" for user errors and "thirdAPIerror" for appId-plus-secret errors. Keys are plain
 * concatenations such as mobile+accountId, userId+accountId(+client) or accountId+appId, so
 * readers, writers and clearers must build the same key. Increment helpers read the count, add one
 * and write it back, and checks compare it to a threshold from PswStrategyService or the fixed
 * value 3. getUserId resolves a login name to a user id.
 */
package kd.bos.login.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.impl.SelfCreateAuth;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.utils.account.LoginAccountFactory;

public class StrategeUtils {
	private static final String ACCOUNT_ID = "accountId";
	/**
	 * 最大错误次数，登录的时候需要验证码
	 */
	public static int MAX_ERROR_TIMES = 3;
	private static Log logger=LogFactory.getLog(StrategeUtils.class);

	/**
	 * 	 * 查询指定用户登录错误次数是否已到上限
	 * @param mobile
	 * @param currentCenter
	 * @return
	 */
	@Deprecated
	public static boolean isReachMaxTimes(String mobile,Account currentCenter) {
		boolean returnValue = false;
		// mobile must parse as a long here, or Long.parseLong throws; a vercodectrl of 0 turns the
		// check off, e.g. vercodectrl 3 with 3 stored errors gives true.
		int vercodectrl = PswStrategyService.getVercodectrl(currentCenter,Long.parseLong(mobile));
		int times = getPasswordErrorTimes(mobile,currentCenter.getAccountId());
		if (vercodectrl!=0&&times >= vercodectrl) {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * 
	 *	 * 查询指定用户登录错误次数
	 * @param mobile
	 * @param request
	 * @return
	 */
	public static int getPasswordErrorTimes(String mobile, HttpServletRequest request) {
		int times = 0;
		// Resolves the account from the request; when none is found the count stays 0.
		Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
		if(null != currentCenter){
			times = getPasswordErrorTimes(mobile, currentCenter.getAccountId());
		}
		return times;
	}

	/**
	 * 
	 *	 * 查询指定用户，指定帐套登录错误次数
	 * @param mobile
	 * @param accountId
	 * @return
	 */
	public static int getPasswordErrorTimes(String mobile, String accountId) {
		int times = 0;
		if(StringUtils.isNotEmpty(mobile) && StringUtils.isNotEmpty(accountId)){
			// The key is mobile followed directly by accountId, e.g. "alice" and "100" give
			// "alice100"; a missing or non-numeric value reads as 0.
			String timeString = CacheLoginData.getAttribute(getType4PasswordErr(), mobile + accountId);
			if (StringUtils.isNotEmpty(timeString)&&kd.bos.util.StringUtils.isNumeric(timeString)) {
				times = Integer.parseInt(timeString);
			}
		}
		return times;
	}

	/**
	 *	 登录出错时使用的缓存标识
	 */
	private static String getType4PasswordErr() {
		return "errorPass";
	}

	/**
	 * 
	 *	 * 设置指定用户登录错误次数
	 * @param mobile
	 * @param request
	 * @param times
	 */
	public static void setPasswordErrorTimes(String mobile, HttpServletRequest request,int times) {
		Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
		if(null != currentCenter){
			setPasswordErrorTimes(mobile, currentCenter.getAccountId(), times);
		}
	}

	/**
	 * 
	 *	 * 设置指定用户，指定帐套登录错误次数
	 * @param mobile
	 * @param accountId
	 * @param times
	 */
	public static void setPasswordErrorTimes(String mobile, String accountId, int times) {
		if(StringUtils.isNotEmpty(mobile) && StringUtils.isNotEmpty(accountId)){
			// The count is stored as a string with the timeout that LoginUtils.getSecondsNextDay()
			// returns.
			CacheLoginData.setAttribute(getType4PasswordErr(), mobile + accountId, String.valueOf(times),LoginUtils.getSecondsNextDay());
		}
	}

	/**
	 * 
	 *	 * 清除用户登录错误次数
	 * @param mobile
	 * @param accountId
	 */
	public static void clearPasswordErrorTimes(String mobile, String accountId) {
		if(StringUtils.isNotEmpty(mobile) && StringUtils.isNotEmpty(accountId)){
			// Writes a count of 0 with a timeout argument of 0 rather than removing the key, so
			// later reads see 0.
			CacheLoginData.setAttribute(getType4PasswordErr(), mobile + accountId, String.valueOf(0),0);
		}
	}

	/**
	 * 
	 *	 * 当登录失败时，登陆错误次数+1
	 * @param userName
	 * @param currentCenter
	 */
	public static void addOne4PasswordErrorTimes(String userName, Account currentCenter) {
		// currentCenter must be non-null; the raised value is written back with the next-day
		// timeout, e.g. 2 stored becomes 3.
		int times = getPasswordErrorTimes(userName, currentCenter.getAccountId());
		times++;
		setPasswordErrorTimes(userName, currentCenter.getAccountId(), times);
	}

	/**
	 * 
	 *	 * 用户是否被锁
	 * @param map
	 * @return
	 */
	public static boolean isLocked(Map<String, Object> map) {
		boolean isLocked = false;
		if (map != null && map.get("isLocked")!=null) {
			try {
				// The stored value must be a Boolean; any other type fails the cast, is logged,
				// and the method returns false.
				isLocked = (boolean) map.get("isLocked");
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return isLocked;
	}

	/**
	 * 
	 *	 * 是否需要显示验证码
	 * @param userName
	 * @param currentCenter
	 * @return
	 */
	public static boolean isNeedDisplayVerifyCode(String userName, Account currentCenter) {
		boolean isNeed = false;
		int vercodectrl = 0;
		int times = getPasswordErrorTimes(userName, currentCenter.getAccountId());
		// userName must parse as a long; unlike isReachMaxTimes, a count of 0 never asks for the
		// code, e.g. vercodectrl 2 with 2 failures gives true, and with 0 failures gives false.
		vercodectrl = PswStrategyService.getVercodectrl(currentCenter,Long.parseLong(userName));
		
		if (vercodectrl!=0&&times != 0 && times >= vercodectrl) {
			isNeed = true;
		}
		return isNeed;
	}

	/**
	 * 
	 *   清空登陆错误次数
	 * @param mobile
	 * @param currentCenter
	 */
	public static void clearPasswordErrorTimes(String mobile, Account currentCenter) {
		if(StringUtils.isNotEmpty(mobile) && StringUtils.isNotEmpty(currentCenter.getAccountId())){
			// This overload passes no timeout to setAttribute, unlike the accountId overload,
			// which passes 0.
			CacheLoginData.setAttribute(getType4PasswordErr(), mobile + currentCenter.getAccountId(), String.valueOf(0));
		}
	}

	/**
	 * 
	 *	 * 根据手机或者邮箱获取用户userId && 根据用户名获取fuserid
	 * @param servletRequest
	 * @param mobile
	 * @param currentCenter
	 */
	public static Map<String, Object> getUserId(HttpServletRequest servletRequest, String mobile, Account currentCenter) {
		Map<String, Object> map = new HashMap<>();
		String userId = null;
		String deptId = null;
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		// loginType "1" forces a phone lookup and skips the email and user name fallbacks below.
		boolean isMobile = "1".equals(servletRequest.getParameter("loginType"));
		// The phone lookup also runs for values that ValidationUtils.isPhone accepts and for the
		// special user name from SelfCreateAuth, compared ignoring case.
		if (isMobile || ValidationUtils.isPhone(mobile) || SelfCreateAuth.getSpecialUser().equalsIgnoreCase(mobile)) {// 手机号码登录
			Map<String, String> erpUserInfo=LoginUserService.getErpUserInfoByPhone(currentCenter,mobile, lang.name());
			userId=erpUserInfo.get("fid");
			logger.info("根据手机号获取用户的userId为:"+userId);
			deptId=erpUserInfo.get("forgid");
			map.put("fpswstrategyid",erpUserInfo.get("fpswstrategyid"));
			map.put("fisactived",erpUserInfo.get("fisactived"));
		}

		// Outside forced phone login, the lookups run phone, then email, then user name, each only
		// while userId is still null; a later lookup overwrites the fpswstrategyid and fisactived
		// written by an earlier one.
		if (!isMobile) {
			if (userId == null && ValidationUtils.isEmail(mobile)) {// 邮箱登录
				Map<String, String> erpUserInfo=LoginUserService.getErpUserInfoByEmail(currentCenter,mobile, lang.name());
				userId=erpUserInfo.get("fid");
				logger.info("根据邮箱获取用户的userId为:"+userId);
				deptId=erpUserInfo.get("forgid");
				map.put("fpswstrategyid",erpUserInfo.get("fpswstrategyid"));
				map.put("fisactived",erpUserInfo.get("fisactived"));
			}

			if (userId == null && StringUtils.isNotEmpty(mobile)) {// 用户名登录
				Map<String, String> erpUserInfo=LoginUserService.getErpUserInfoByUserName(currentCenter,mobile, lang.name());
				userId=erpUserInfo.get("fid");
				logger.info("根据用户名获取用户的userId为:"+userId);
				deptId=erpUserInfo.get("forgid");
				map.put("fpswstrategyid",erpUserInfo.get("fpswstrategyid"));
				map.put("fisactived",erpUserInfo.get("fisactived"));
			}
		}
		// The result always holds the keys userId, currentCenter and deptId, with null values when
		// no lookup matched.
		map.put("userId",userId);
		map.put("currentCenter", currentCenter);
		map.put("deptId", deptId);
		return map;
	}

	public static Map<String, Object> getUserId(HttpServletRequest servletRequest, String mobile) {
		Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty()).getAccount();
		return getUserId(servletRequest, mobile, currentCenter);
	}

	/**
	 * 
	 * 获取默认的TenantId，通过Header获取
	 */
	@Deprecated
	private static String getDefaultTenant(final String headerTenantId) {
		return headerTenantId;
	}

	/**
	 * 
	 *	 * 判断第三方用户apiId＋密钥在当前帐套错误次数是否达到3次
	 *	 * 判断的key为accountId+appId，达到3次判定为锁定
	 * @param accountId
	 * @param appId
	 * @return boolean
	 */
	public static boolean checkAPPIdAndSecretErrorTimesIsLock(String accountId, String appId) {
		/**
		 * 控制台插件错误次数白名单，KDPrintClient打印插件
		 */
		if ("KDPrintClient".equals(appId)) {
			// The KDPrintClient appId is never reported as locked, whatever its stored count.
			return false;
		}

		boolean isLock = false;
		if (StringUtils.isNotEmpty(accountId) && StringUtils.isNotEmpty(appId)) {
			int times = getCheckAPPIdAndSecretErrorTimes(accountId, appId);
			// Three or more stored failures for accountId+appId mean locked; empty ids read as
			// unlocked.
			if (times >= 3) {
				isLock = true;
			}
		}

		return isLock;
	}

	/**
	 * 
	 *   + 设置第三方用户登录apiId+密钥在当前帐套，错误次数
	 *   + 当错误次数小于2次时，错误次数加一，缓存到第二天
	 *   + 否则错误次数加一，并按锁定时间缓存
	 * @param accountId
	 * @param appId
	 */
	public static void setCheckAPPIdAndSecretErrorTimesLogic(String accountId, String appId) {
		int times = getCheckAPPIdAndSecretErrorTimes(accountId, appId);
		// Counts 0 and 1 become 1 and 2 with the next-day timeout; from 2 upward the new count (3,
		// 4, ...) is stored with LoginUtils.thirdAppIdLockTime() as the timeout, so the write that
		// reaches the lock threshold of 3 also starts the lock period.
		if (times < 2){
			times = times + 1;
			setCheckAPPIdAndSecretTimes(accountId, appId, times);
		}else {
			String prefix = setCheckAPPIdAndSecretErrPrefix();
			String key = accountId + appId;
			/**
			 * 错误次数设置 + 锁定时间
			 */
			times = times + 1;

			CacheLoginData.setAttribute(prefix, key, String.valueOf(times), LoginUtils.thirdAppIdLockTime());
		}
	}

	/**
	 * 
	 *   清除错误次数和锁定时间
	 * @param accountId
	 * @param appId
	 */
	public static void clearCheckAPPIdAndSecretErrorTimesLogic(String accountId, String appId) {
		String prefix = setCheckAPPIdAndSecretErrPrefix();
		String key = accountId + appId;
		// Removes the entry outright, which clears both the count and the lock in one step.
		CacheLoginData.remove(prefix, key);
	}

	/**
	 * 获取前缀
	 * 防止修改前缀，造成的同步问题
	 * @return
	 */
	private static String setCheckAPPIdAndSecretErrPrefix() {
		return "thirdAPIerror";
	}

	/**
	 * 
	 *   获取第三方用户appId+密码，在指定帐套错误次数
	 * @param accountId
	 * @param appId
	 */
	public static int getCheckAPPIdAndSecretErrorTimes(String accountId, String appId){
		int times = 0;
		if (StringUtils.isNotEmpty(accountId) && StringUtils.isNotEmpty(appId)) {
			// The key is accountId followed by appId, matching the writers; missing or non-numeric
			// values read as 0.
			String timeString = CacheLoginData.getAttribute(setCheckAPPIdAndSecretErrPrefix(), accountId + appId);
			if (StringUtils.isNotEmpty(timeString) && kd.bos.util.StringUtils.isNumeric(timeString)) {
				times = Integer.parseInt(timeString);
			}
		}
		return times;
	}


	/**
	 * 
	 *   设置第三方用户appId＋密钥在指定帐套错误次数
	 * @param accountId 	帐套号
	 * @param appId 		第三方定义的id
	 * @param times 		要设置的错误次数
	 */
	public static void setCheckAPPIdAndSecretTimes(String accountId, String appId, int times) {
		if(StringUtils.isNotEmpty(accountId) && StringUtils.isNotEmpty(appId)){
			CacheLoginData.setAttribute(setCheckAPPIdAndSecretErrPrefix(), accountId + appId, String.valueOf(times),LoginUtils.getSecondsNextDay());
		}
	}

	/**
	 * 
	 *   获取密码错误次数，缓存中没有时从锁定用户信息中读取并写入缓存
	 * @param currentCenter
	 * @param userId
	 * @param client
	 */
	public static int getPasswordWrongTimes(Account currentCenter, String userId, String client) {
		int errCount = 0;
		if (StringUtils.isNotEmpty(userId)) {
			// The key is userId plus accountId, plus client when given, so the same user is
			// counted separately for each client.
			String key = userId + currentCenter.getAccountId();
			if(kd.bos.util.StringUtils.isNotEmpty(client)){
				key += client;
			}
			String timeString = CacheLoginData.getAttribute(getType4PasswordErr(), key);
			if (StringUtils.isNotEmpty(timeString) && kd.bos.util.StringUtils.isNumeric(timeString)) {
				errCount = Integer.parseInt(timeString);
			} else{
				// On a cache miss the count is seeded from the errcount field of the locked-user
				// record and cached with the next-day timeout; userId must parse as a long.
				Map<String, Object> userInfo = PswStrategyService.getLockedUserInfo(currentCenter, Long.parseLong(userId));
				Object errcount = userInfo.get("errcount");
				if (!userInfo.isEmpty() && errcount !=null && kd.bos.util.StringUtils.isNumeric(errcount.toString())) {
					CacheLoginData.setAttribute(getType4PasswordErr(), key, errcount.toString(), LoginUtils.getSecondsNextDay());
					return Integer.parseInt(errcount.toString());
				}
			}
		}
		return errCount;
	}

	/**
	 * 
	 *   密码错误次数+1
	 * @param currentCenter
	 * @param userId
	 * @param client
	 */
	public static void addPasswordWrongTimes(Account currentCenter, String userId, String client) {
		// Goes through getPasswordWrongTimes, so on an empty cache it starts from the stored
		// errcount, e.g. errcount 2 becomes 3.
		int times = getPasswordWrongTimes(currentCenter, userId, client);
		times++;
		setPasswordWrongTimes(currentCenter, userId, client, times);
	}

	/**
	 * 
	 *   设置密码错误次数
	 * @param currentCenter
	 * @param userId
	 * @param client
	 * @param times
	 */
	private static void setPasswordWrongTimes(Account currentCenter, String userId, String client, int times) {
		if (StringUtils.isNotEmpty(userId)) {
			String key = userId + currentCenter.getAccountId();
			if(kd.bos.util.StringUtils.isNotEmpty(client)){
				key += client;
			}
			CacheLoginData.setAttribute(getType4PasswordErr(), key, String.valueOf(times),LoginUtils.getSecondsNextDay());
		}
	}

	/**
	 * 
	 *   清除错误次数
	 * @param currentCenter
	 * @param userId
	 * @param client
	 */
	public static void clearPasswordWrongTimes(Account currentCenter, String userId, String client) {
		if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(currentCenter.getAccountId())) {
			String key = userId + currentCenter.getAccountId();
			if(kd.bos.util.StringUtils.isNotEmpty(client)){
				key += client;
			}
			// Removes the key instead of writing 0, so the next read falls back to the locked-user
			// record again.
			CacheLoginData.remove(getType4PasswordErr(), key);
		}
	}

	/**
	 * 
	 *   是否需要显示验证码
	 * @param currentCenter
	 * @param userMap
	 * @param client
	 */
	public static boolean isNeedDisplayVerifyCode(Account currentCenter, Map<String, Object> userMap, String client) {
		boolean isNeed = false;
		int verCodeCtrl = 0;
		// userMap must hold a non-null userId, or toString throws NullPointerException.
		String userId=userMap.get("userId").toString();
		int times = getPasswordWrongTimes(currentCenter, userId, client);
		Map<String, Object> passwordStrategy = PswStrategyService.getPasswordStrategyByUserId(currentCenter,userMap);
		if(!passwordStrategy.isEmpty() && null != passwordStrategy.get("floginoptions")) {
			// floginoptions values "2", "3" or "4" force the code whatever the error count; equals
			// on the raw object matches only String values.
			if(passwordStrategy.get("floginoptions").equals("3")||passwordStrategy.get("floginoptions").equals("2")||passwordStrategy.get("floginoptions").equals("4")) {
				return true;
			}
		}
		// Otherwise the threshold comes from the strategy looked up by userMap, e.g. verCodeCtrl 3
		// with 3 wrong times gives true, and 0 on either side gives false.
		verCodeCtrl = PswStrategyService.getVercodectrl(currentCenter,userMap);
		if (verCodeCtrl!=0&&times != 0 && times >= verCodeCtrl) {
			isNeed = true;
		}
		return isNeed;
	}
	@Deprecated
	public static boolean isNeedDisplayVerifyCode(Account currentCenter, String userId, String client) {
		boolean isNeed = false;
		int verCodeCtrl = 0;
		int times = getPasswordWrongTimes(currentCenter, userId, client);
		Map<String, Object> passwordStrategy = PswStrategyService.getPasswordStrategyByUserId(currentCenter,Long.parseLong(userId));
		if(!passwordStrategy.isEmpty() && null != passwordStrategy.get("floginoptions")) {
			// In this overload only floginoptions "3" forces the code, and userId must parse as a
			// long.
			if(passwordStrategy.get("floginoptions").equals("3")) {
				return true;
			}
		}
		verCodeCtrl = PswStrategyService.getVercodectrl(currentCenter,Long.parseLong(userId));
		if (verCodeCtrl!=0&&times != 0 && times >= verCodeCtrl) {
			isNeed = true;
		}
		return isNeed;
	}
}
