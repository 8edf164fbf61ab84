/*
 * Builds the nested map of cookie-consent texts for the login page. getCookieStmtMap combines a
 * statement map (detail-page link, link text and notice) with a forbidden map (the message for
 * browsers that block cookies). Every text is loaded through ResManager for the current language,
 * while the link holds fixed per-language paths. Each call builds fresh maps and shares no state.
 */
package kd.bos.login.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/**
 * cookie声明
 */

public class CookieStatement {
	
	/**
	 * Relative page paths; zh_TW reuses this simplified-Chinese page.
	 */
	private static final String PRIVATE_COOKIE_STATMTLINK_ZH = "kingdee/svc/cookieStatement/cookie_zhCn.html";

	private static final String PRIVATE_COOKIE_STATMTLINK_EN = "kingdee/svc/cookieStatement/cookie_enUs.html";

	private static final String PRIVATE_COOKIE_HELPLINK = "kingdee/svc/cookieStatement/cookieHelp.html";

	/**
	 * Keys of the returned maps; CONTENT is used in both submaps.
	 */
	private static final String STATEMENT = "statement";
	private static final String FORBIDDEN_MAP = "forbiddenMap";
	private static final String LINK = "link";
	private static final String LINK_TEXT = "linkText";
	private static final String CONTENT = "content";

	/**
	 * 获取cookie提示语句信息
	 * @return {
	 * 		statement : {
	 * 			link : PRIVATE_COOKIE_STATMTLINK_ZH / PRIVATE_COOKIE_STATMTLINK_EN(根据语言版本选择cookie声明详情链接),
	 * 			linkText : cookie声明,
	 * 			content : 详细提示语句
	 * 		},
	 * 		forbiddenMap : {
	 * 			content : cookie阻断提示语句
	 * 		}
	 * }
	 */
	public static Map<String, Object> getCookieStmtMap() {
		Map<String, Object> stmtMap = new HashMap<String, Object>();
		stmtMap.put(STATEMENT, getStatementMap());
		stmtMap.put(FORBIDDEN_MAP, getForbiddenMap());
		return stmtMap;
	}

	/**
	 * 命名规则：StatementName_有序数字
	 */
	private static Map<String, Object> getStatementMap() {
		Map<String, Object> statementMap = new HashMap<String, Object>();

		LocaleString cookieLink = new LocaleString();
		// Unlike the texts below, the link gets entries for three fixed languages rather than only
		// the current one.
		cookieLink.setItem(Lang.zh_CN.name(), PRIVATE_COOKIE_STATMTLINK_ZH);
		cookieLink.setItem(Lang.zh_TW.name(), PRIVATE_COOKIE_STATMTLINK_ZH);
		cookieLink.setItem(Lang.en_US.name(), PRIVATE_COOKIE_STATMTLINK_EN);
		statementMap.put(LINK, cookieLink);

		LocaleString stamtLinkLocaleString = new LocaleString();
		// Only the current language from Lang.get() gets an entry, filled from key
		// CookieStatement_0 of the bos-login resources.
		stamtLinkLocaleString.setItem(Lang.get().name(),
				ResManager.loadKDString("《cookie声明》", "CookieStatement_0", "bos-login", new Object[0]));
		statementMap.put(LINK_TEXT, stamtLinkLocaleString);
		
		LocaleString statmtLocaleString = new LocaleString();
		statmtLocaleString.setItem(Lang.get().name(),
				ResManager.loadKDString(
						"尊敬的用户，为确保系统正常登录，我们将会在您的计算机或移动设备上存储cookie等信息，此类信息仅用于让您保持登录状态且会在您退出浏览器后自动删除，不会上传至服务器。请您在确认接受后继续访问系统。如需了解更多有关我们使用cookie信息，请查阅",
						"CookieStatement_1", "bos-login", new Object[0]));
		// The notice ends in an open phrase that the linkText entry completes.
		statementMap.put(CONTENT, statmtLocaleString);

		return statementMap;
	}

	private static Map<String, Object> getForbiddenMap() {
		Map<String, Object> forbiddenMap = new HashMap<String, Object>();

		LocaleString helpLocaleString = new LocaleString();
		helpLocaleString.setItem(Lang.get().name(),
				ResManager.loadKDString("您的浏览器阻止cookie，这将影响您正常登录系统，"
						+ "您可以更改浏览器的隐私设置，解除cookie限制后重试。系统使用cookie仅用于让您保持登录状态。",
						"CookieStatement_2", "bos-login", new Object[0]));
		// The forbidden map carries only this message, with no link.
		forbiddenMap.put(CONTENT, helpLocaleString);

		return forbiddenMap;
	}

}
