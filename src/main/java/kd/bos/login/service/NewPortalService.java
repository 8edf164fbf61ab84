/*
 * Decides whether a logged-in user who opens the root page or a portal form should be redirected
 * to home_page (new portal) or pc_main_console (classic console). The choice is forced to the new
 * portal in the license modes 2 or 4. Otherwise it needs both the global ParameterService switch
 * and a per-user setting. The per-user setting is read from t_bas_user_paras_config and stored as
 * a string in a distributed cache grouped by account. newPortalFilter runs isMatch first, then
 * resolves the session, then redirects only when the requested form differs from the target.
 */
package kd.bos.login.service;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.base.parameter.ParameterService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.session.SessionInfo;
import kd.bos.session.service.DBUtils;
import kd.bos.util.RevProxyUtil;

public class NewPortalService {

	/**
	 * One shared cache for all accounts. Entries are grouped by the type from buildCacheType and
	 * addressed by the key from buildCacheKey.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("new_portal_setting", new DistributeCacheHAPolicy(true, true));
	private static final String HOME_PAGE = "home_page"; // 首页
	private static final String PC_MAIN_CONSOLE = "pc_main_console"; // 传统PC
	private static List<String> portalPage = Arrays.asList(HOME_PAGE, PC_MAIN_CONSOLE);
	private static final Log logger = LogFactory.getLog(NewPortalService.class);

	/**
	 * Example: account "100" gives the type "newportalsetting.100", so removeType on it drops
	 * every user's entry for that account.
	 */
	private static String buildCacheType(String accountId) {
		return String.format("%s.%s", "newportalsetting", accountId);
	}

	/**
	 * Example: key "newportalconfig" and user "42" give "newportalconfig.42", the same entry that
	 * isPersonalSettingNewPortal reads.
	 */
	private static String buildCacheKey(String key, String userId) {
		return String.format("%s.%s", key, userId);
	}

	/**
	 * 移除指定userId的数据
	 * 
	 * @param userId
	 * @param key
	 */
	public static void removeNewPortalSetting(String accountId, String key, String userId) {
		// The value is read only so that it can be logged before it is removed.
		String value = (String) cache.get(buildCacheType(accountId), buildCacheKey(key, userId));
		logger.info(String.format("removeNewPortalSetting--userId:%s, accountId:%s, key:%s, value:%s", userId, accountId,
				key, value));
		cache.remove(buildCacheType(accountId), buildCacheKey(key, userId));
	}

	/**
	 * 移除所有的userId的数据
	 * 
	 * @param accountId
	 */
	public static void removeAllUserNewPortalSetting(String accountId) {
		cache.removeType(buildCacheType(accountId));
	}

	/**
	 * 获取个人配置
	 * 
	 * @param userId
	 * @return
	 */
	public static boolean isPersonalSettingNewPortal(long userId, String accountId) {
		/**
		 * 1. 从缓存里取数据，存则返回，不存则走db逻辑 2. db按userId查询，有值则根据值返回，无值则查询新老账套 3.
		 * 存放到缓存里，返回结果
		 */

		String type = buildCacheType(accountId);
		// The user id is turned into a string so it fits the shared key format.
		String key = buildCacheKey("newportalconfig", userId + "");
		String value = (String) cache.get(type, key);
		boolean isSupport = false;
		// Cached values are always written through String.valueOf, so they are "true" or "false"
		// and parseBoolean restores them.
		if (value != null) {
			isSupport = Boolean.parseBoolean(value);
		} else {
			Account account = AccountUtils.getAccountById(accountId);

			isSupport = getPersonalSetting(userId, account);
			logger.info(String.format("isPersonalSettingNewPortal from db,userId:%s, accountId:%s, isSupport:%s", userId,
					accountId, isSupport));
			// The computed result is cached, including the fallback case. Later changes to the DB
			// row are not seen until the entry is removed with the methods above.
			cache.put(type, key, String.valueOf(isSupport));
		}
		return isSupport;
	}

	private static boolean getPersonalSetting(Long userId, Account account) {
		String selectSql = "select fusenewportal from t_bas_user_paras_config where fuserid = ?";
		Object[] params = new Object[] { userId };
		// Reads only the first matching row. When the user has no row the result is null.
		String useNewPortal = DBUtils.query(account, DBRoute.base, selectSql, params, rs -> {
			if (rs.next()) {
				return rs.getString("fusenewportal");
			}
			return null;
		});
		logger.info(String.format("getPersonalSetting from db, userrId:%s, accountId:%s, useNewPortal:%s", userId,
				account.getAccountId(), useNewPortal));
		if (StringUtils.isNotBlank(useNewPortal)) {
			// Only exactly "1" or "true" enable the new portal. Any other non-blank value, for
			// example "0", returns false without reaching the fallback below.
			return "1".equals(useNewPortal) || "true".equals(useNewPortal);
		}

		// A user with no row or a blank value falls back to
		// InitailVersionServiceHelper.isInitailVersion(6).
		boolean isNewTenant = InitailVersionServiceHelper.isInitailVersion(6);
		logger.info(
				String.format("getPersonalSetting isNewTenant:%s, accountId:%s", isNewTenant, account.getAccountId()));

		return isNewTenant;

	}

	public static boolean newPortalFilter(HttpServletRequest request, HttpServletResponse response,
			String glableSessoionId) {
		try {
			// 只有首页或者老版的pc控制台可以走这个过滤
			boolean isMatch = isMatch(request);
			// Requests that are not for the root page or a portal form pass through with no
			// redirect.
			if (!isMatch) {
				return false;
			}
			SessionInfo sessionInfo = null;
			// An empty session id leaves sessionInfo null, so the filter returns false and does
			// not redirect.
			if (StringUtils.isNotEmpty(glableSessoionId)) {
				sessionInfo = LoginUtils.getSessinInfoBySessionId(glableSessoionId);
			}
			if (sessionInfo == null) {
				return false;
			}
			// 老版本的仍然可以直接访问老版本的pc控制台
			boolean needRedirect = false;
			boolean isNewPortal = false;
			// License mode overrides both the global switch and the personal setting.
			if (isGalaxyMode()) {
				isNewPortal = true;
			} else {
				// A user id that is not numeric makes Long.valueOf throw. The catch below handles
				// it by writing an error instead of redirecting.
				Long userId = Long.valueOf(sessionInfo.getUserId());
				String accountId = sessionInfo.getAccountId();
				boolean personsetting = isPersonalSettingNewPortal(userId, accountId);
				logger.info(String.format("NewPortalFilter--userId:%s, accountId:%s, personsetting:%s,", userId,
						accountId, personsetting));
				// Both switches must be on. A user who turned it on gets the classic console while
				// the global switch is off.
				isNewPortal = ParameterService.enableNewPortal() && personsetting;
			}
			String form = getFormIdByRequest(request);

			// Example: a root request with no formId passed isMatch, but form is still null here.
			// A new-portal user is then sent to home_page and a classic user to pc_main_console.
			if (isNewPortal && !HOME_PAGE.equals(form)) {
				form = HOME_PAGE;
				needRedirect = true;
			} else if (!isNewPortal && !PC_MAIN_CONSOLE.equals(form)) {
				form = PC_MAIN_CONSOLE;
				needRedirect = true;
			}
			// 已经是目标页面，不做跳转
			if (!needRedirect) {
				return false;
			}
			// The target is the context path plus "?formId=" and the form, followed by the request
			// parameters from LoginUtils.builderParamter.
			String url = "?formId=" + form;
			String params = LoginUtils.builderParamter(request);
			url = RevProxyUtil.getURLContextPath(request) + url + params;
			response.sendRedirect(url);
			return true;

		} catch (Exception ex) {
			// On failure, the filter logs the error, writes error code "8" with the exception
			// message to the response, and then returns false.
			logger.error("NewPortalFilter--error", ex);
			APIUtils.outputErrorMessage(response, "8", ex.getMessage());
		}
		return false;
	}

	/**
	 * 根据请求判断是否要走这个流程
	 * 
	 * @param request
	 * @return
	 */
	public static boolean isMatch(HttpServletRequest request) {

		// 只有根目录的页面才走控制台的跳转逻辑，mobile.html 直接返回
		boolean isMobilePage = LoginUtils.isRootPathPage(request, new String[] { "mobile.html" });
		// mobile.html at the root never takes part in portal redirection.
		if (isMobilePage) {
			return false;
		}
		// Any non-empty billFormId parameter excludes the request, whatever its formId.
		if (isIncludBillFormId(request)) {
			return false;
		} else {
			String form = getFormIdByRequest(request);
			// A bare root page with no formId and no page id counts as a request for
			// pc_main_console.
			if (StringUtils.isEmpty(form) && LoginUtils.isRootPage(request) && !LoginUtils.isIincludePageId(request)) {
				form = PC_MAIN_CONSOLE;
			}
			// Only home_page and pc_main_console, whether requested directly or defaulted above,
			// go on to the redirect decision.
			if (!portalPage.contains(form)) {
				return false;
			}
		}

		return true;

	}

	private static boolean isIncludBillFormId(HttpServletRequest request) {
		String billFormId = request.getParameter("billFormId");
		return StringUtils.isNotEmpty(billFormId);
	}

	private static String getFormIdByRequest(HttpServletRequest request) {
		String formId = request.getParameter("formId");
		return formId;
	}

	private static boolean isGalaxyMode() {
		int modelType = LicenseServiceHelper.getModeType();
		// Mode types 2 and 4 count as galaxy mode; every other value does not.
		return modelType == 2 || modelType == 4;
	}
}
