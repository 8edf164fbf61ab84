/*
 * Turns an external share link into an anonymous login as the user who shared it. A request to
 * kdshare.do is checked (the share looked up by shareId, the sharer's enabled flag, the formId
 * parameter), after which the share flag is stored in a tenant-prefixed cookie and the index page
 * is returned. Later requests recover the flag from the "share" cache by pageId or from that
 * cookie, and .do calls then get a HandleResult carrying the sharer's user id, account and
 * language. Any exception is logged and written as an error response, and the result built so far
 * is returned.
 */
package kd.bos.login.filter.impl;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.CacheData;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.filter.HandleFilter;
import kd.bos.login.filter.HandleResult;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.session.SessionManager;
import kd.bos.share.ShareInfo;
import kd.bos.share.ShareUrlService;
import kd.bos.util.RevProxyUtil;

/**
 * 外部分享链接处理
 * 
 */
public class ShareFilter implements HandleFilter {
	
	/**
	 * Suffix of the per-tenant cookie that holds the share flag between requests.
	 */
	private static final String KDSHARE_FLAG = "kdshareflag";
	private static final Log logger = LogFactory.getLog(ShareFilter.class);
	
	@Override
	public HandleResult doFilter(HttpServletRequest request, HttpServletResponse response, String glableSessoionId) throws IOException, ServletException {
		HandleResult result = new HandleResult();
		boolean isNeedHandle = isShareUrl(request);
		try {
			if(isNeedHandle){
				// Set before validation, so a request that fails a check is still returned as
				// handled after the error is written.
				result.setHandled(true);
				String shareFlag = getShareFlag(request);
				ShareInfo shareInfo = ShareUrlService.getShareInfo(shareFlag);
				if(shareInfo == null){//分享连接不正确
					throw new KDException(ResManager.loadKDString("分享URL不正确或者分享时间已经过期。\n", "ShareFilter_0","bos-login"));
				}
				String shareUserId = shareInfo.getShareUserId();
				Lang lang = LoginLangUtils.getLoginLanguage(request);
				Account currentCenter = LoginAccountFactory.createInstanceByCustom(shareInfo.getAccountId(), request).getAccount();
				// The sharer is read from the account stored with the share, not from the
				// request's account.
				Map<String, String> map = LoginUserService.getErpUserInfoByUserId(currentCenter, shareUserId, lang.getLocale().getLanguage());
				String enable = map.get("fenable");
				// A missing fenable value is treated the same as "0".
				if(enable == null || "0".equals(enable)){//分享用户状态异常
					throw new KDException(ResManager.loadKDString("分享用户状态异常，链接失效。\n", "ShareFilter_1","bos-login"));
				}
				String formId = request.getParameter("formId");
				// A missing formId parameter is null, fails equals and is rejected, so the link
				// only opens the form it was made for.
				if(!shareInfo.getFormId().equals(formId)){// 需要校验参数和分享标识是否一致，防止分享标识和参数拼接乱
					throw new KDException(LoginErrorCode.loginBizException, new Object[]{ResManager.loadKDString("非法操作！", "LoginUtils_4","bos-login")});
				}
				if(StringUtils.isNotEmpty(shareFlag)){
					String cookieName = getKDShareFlagCookieName(request, KDSHARE_FLAG);
					// Written only after every check passes, so a rejected link never leaves a
					// flag behind.
					SessionManager.writeCookieData(request, response, cookieName, shareFlag);
				}
				LoginUtils.outputString(response, LoginUtils.getIndexHtml(request));
			}else{
				String pageId = request.getParameter("pageId");
				if(StringUtils.isNotEmpty(pageId)){
					// A flag cached for this page takes precedence over the cookie; if none is
					// cached, the cookie is cleared instead.
					String shareFlag = CacheData.getAttribute("share", pageId);
					if(StringUtils.isNotEmpty(shareFlag)){
						result = handleShareFlag(request, shareFlag);
					}else{
						resetKDShareCookies(request, response);
					}
				}else{
					String cookieName = getKDShareFlagCookieName(request, KDSHARE_FLAG);
					String shareFlag = SessionManager.getCookieDataByName(request, cookieName);
					if(StringUtils.isNotEmpty(shareFlag)){
						boolean isNeedResult = true;
						if(isGetConfig(request)){
							String params = request.getParameter("params");
							if(StringUtils.isNotEmpty(params)){
								Map<String,String> jParams = JSONUtils.cast(params, Map.class);
								String formId = jParams.get("formId");
								ShareInfo shareInfo = ShareUrlService.getShareInfo(shareFlag);
								// A different form means the user has left the shared form, so the
								// cookie is cleared and no identity is supplied; an expired share
								// (null) falls to the else branch.
								if(shareInfo != null && !shareInfo.getFormId().equals(formId)){
									resetKDShareCookies(request, response);
									isNeedResult = false;
								}else{
									String flag = String.valueOf(jParams.get("flag"));
									if(StringUtils.isNotEmpty(flag)){
										// The key joins formId and flag, e.g. "bd_user" and "7"
										// give "bd_user7"; 200 is passed as the entry's lifetime.
										CacheData.setAttribute("flag", formId + flag, shareFlag, 200);
									}
								}
							}
						}
						// Only .do requests get the sharer's identity; other requests with the
						// cookie pass through unchanged.
						if(isNeedResult && isDoAction(request)){
							result = handleShareFlag(request, shareFlag);
						}
					}
				}
			}
		}catch(KDException e){//统一异常捕捉和响应
			logger.error(e);
			APIUtils.outputErrorMessage(response, e.getMessage());
		}catch (Exception ex) {
			logger.error(ex);
			// Non-KDException failures are reported with code "8" and the raw exception message.
			APIUtils.outputErrorMessage(response, "8", ex.getMessage());
		}
		return result;
	}
	/**
	 * do方法需要去校验
	 * @param request
	 * @return
	 */
	private boolean isDoAction(HttpServletRequest request) {
		// Uses contains, so ".do" anywhere in the URI counts, not only at the end.
		boolean isDo = request.getRequestURI().contains(".do");
		return isDo;
	}
	
	/**
	 * 清除分享标识
	 * @param request
	 */
	private void resetKDShareCookies(HttpServletRequest request, HttpServletResponse response){
		String flagName = getKDShareFlagCookieName(request, KDSHARE_FLAG);
		// An empty value is what both the cookie and cache paths treat as "no share".
		SessionManager.writeCookieData(request, response, flagName, "");
	}
	/**
	 * 判断是否拉取配置
	 * @param request
	 * @return
	 */
	private boolean isGetConfig(HttpServletRequest request) {
		return isStartUrl(request, "form/getConfig.do");
	}
	/**
	 * cookie名字前面加租户编码，防止不同租户登录混乱，后面加分享标识名，不和默认cookie混淆
	 * @param request
	 * @return
	 */
	private String getKDShareFlagCookieName(HttpServletRequest request,String name){
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		// Example: tenant code "abc" gives "abc_kdshareflag".
		String cookieName = new StringBuilder(tenantAlias).append("_").append(name).toString();
		return cookieName;
	}
	/**
	 * 根据分享标识返回匿名用户对应的处理结果
	 * @param request
	 * @param shareFlag
	 */
	private HandleResult handleShareFlag(HttpServletRequest request,String shareFlag){
		HandleResult result = new HandleResult();
		result.setHandled(true);
		ShareInfo shareInfo = ShareUrlService.getShareInfo(shareFlag);
		// An unknown or expired flag returns the result as not handled and carries no user.
		if(shareInfo != null){
			result.setNeedCreateContext(true);
			result.setUser(shareInfo.getShareUserId());
			result.setUserType(UserProperType.UserId);
			result.setAccountId(shareInfo.getAccountId());
			result.setLanguage(LoginLangUtils.getLang(shareInfo.getLangName()));
			result.setNeedDoFilter(true);
		}else{//如果分享标识不存在则不进行处理
			result.setHandled(false);
		}
		return result;
	}
	
	/**
	 * 是否分享连接
	 * @param request
	 * @return
	 */
	private static boolean isShareUrl(HttpServletRequest request) {
		return isStartUrl(request, "kdshare.do");
	}
	/**
	 * url是否以 urlStart 开头
	 * @param request
	 * @param urlStart
	 * @return
	 */
	private static boolean isStartUrl(HttpServletRequest request, String urlStart) {
		boolean matches = false;
		String context = request.getContextPath();
		String path = request.getRequestURI();
		String xpath = null;
		if(path != null){
			// Example: context "/ierp" and URI "/ierp/kdshare.do" leave "kdshare.do", which
			// matches the prefix.
			xpath = path.replace(new StringBuilder(context).append("/").toString(), "");
		}
		//去掉上下文路径后按前缀匹配
		if(xpath != null && xpath.startsWith(urlStart)){
			matches = true;
		}
		return matches;
	}
	
	/**
	 * 获取分享标识
	 * @param request
	 * @return
	 */
	private static String getShareFlag(HttpServletRequest request) {
		// Null when the parameter is absent; the cookie is then skipped by the emptiness check.
		return request.getParameter("shareId");
	}
	
}
