/*
 * Decides whether a request needs Yunzhijia app authentication and then performs it. The first
 * attempt checks a signed POST body, and the ticket check runs only when that fails. The ticket
 * path records each used ticket in CacheLoginData under the account id. checkNeedAuth reads that
 * record and declines any request whose ticket is already stored, so a ticket logs in once per
 * account. After either attempt, the logintype parameter can override the web flag, and the app
 * type defaults to yzj.
 */
package kd.bos.login.thirdauth.app.yzj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SignEncrypter;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;
import kd.bos.util.JSONUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 
 * 1. post签名认证; 2. ticket,ticket_appid认证
 * 
 */
public class YZJAppAuthtication extends ThirdAppAuthtication {
	private static Log logger = LogFactory.getLog(YZJAppAuthtication.class);

	@Override
	public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
		return checkNeedAuth(request, currentCenter);
	}

	@Override
	public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {
		AppAuthResult result = new AppAuthResult();
		result.setSucceed(false);
		// If the sign attempt throws, the failed result from above is kept. If the ticket attempt
		// throws, the failed sign result is kept. Either way the request is refused.
		try {
			// 如果存在body数据，取body数据认证
			result = getAppAuthResultBySign(request, currentCenter);
			if (!result.isSucceed()) {
				// 如果存在ticket信息，取ticket认证
				result = getAppAuthResultByTicket(request, currentCenter);
			}
		} catch (Exception e) {
			logger.error(e);
		}

		// logintype overrides any web flag the ticket path set; any other value leaves the flag as
		// it is.
		String loginType = request.getParameter("logintype");
		if ("web".equalsIgnoreCase(loginType)) {
			result.setWeb(true);
		} else if ("mobile".equalsIgnoreCase(loginType)) {
			result.setWeb(false);
		}
		// Only the sign path sets YZJAPI, so ticket logins and failures end up with yzj here.
		if (StringUtils.isEmpty(result.getAppType())) {
			// 未指定时，默认为ticket认证的yzj应用
			result.setAppType("yzj");
		}
		return result;
	}

	// 通过ticket,ticket_appid认证
	private AppAuthResult getAppAuthResultByTicket(HttpServletRequest request, Account currentCenter) {
		// Succeeds only when the ticket service returns a context with a non-empty openid. The
		// ticket is then stored against the account with that openid and the value 3600, which
		// makes checkNeedAuth reject it on a later request. A non-mobile agent gets the web flag
		// even when authentication failed.
		AppAuthResult result = new AppAuthResult();
		String ticket = request.getParameter("ticket");
		String appId = StringUtils.getTrimedBlank(LoginUtils.getAPPId(request));
		YunzhijiaAppContext appCtx = YunzhijiaTicketService.getContextByTicket(ticket, appId);
		if (appCtx != null && StringUtils.isNotEmpty(appCtx.getOpenid())) {
			result.setSucceed(true);
			result.setUserFlag(appCtx.getOpenid());
			result.setUserType(UserType.OPEN_ID);
			// 同一个账号的ticket || ticket_appid 只能登录一次（标记防止同一个登录两次）
			CacheLoginData.setAttribute(currentCenter.getAccountId(), ticket, appCtx.getOpenid(), 3600);
		}
		if (!AgentUtil.isMobile(request)) {
			result.setWeb(true);
		}
		return result;
	}

	// 如果存在body数据，云之家请求动态签名认证
	private AppAuthResult getAppAuthResultBySign(HttpServletRequest request, Account currentCenter) throws IOException {
		// Succeeds only when a sign computed locally is non-empty and equal to the sign carried in
		// the body. A missing sign key therefore always fails.
		AppAuthResult result = new AppAuthResult();
		result.setSucceed(false);
		YZJResult yzjResult = getYZJResult(request);
		if (yzjResult != null) {
			String newSign = generatSingkey(yzjResult, currentCenter.getTenantId());
			if (StringUtils.isNotEmpty(newSign) && newSign.equals(yzjResult.getSign())) {
				result.setSucceed(true);
				result.setUserFlag(yzjResult.getOpenId());
				result.setUserType(UserType.OPEN_ID);
				result.setAppType("YZJAPI");
			}
		}
		return result;
	}

	/**
	 * An already used ticket returns false at once. Otherwise a request qualifies when it has a
	 * ticket and either its path contains /mobile.html in any case, or contains
	 * /qing/lappEntrance.do exactly, or it names an app id. Failing that, a POST qualifies when
	 * its path contains any configured sign path. For example, a POST to /x/wf/batchAgreeTask with
	 * no ticket and no yzj_sign_urls property returns true through the default path.
	 */
	private boolean checkNeedAuth(HttpServletRequest request, Account currentCenter) {
		boolean isNeed = false;
		String ticket = request.getParameter("ticket");
		String path = request.getRequestURI();
		String appId = LoginUtils.getAPPId(request);
		String ticketCache = CacheLoginData.getAttribute(currentCenter.getAccountId(), ticket);
		// 该账号已经被标注已经使用某个ticket
		if (StringUtils.isNotEmpty(ticketCache)) {
			return isNeed;
		}
        if ((path.toLowerCase(Locale.ENGLISH).contains("/mobile.html") || path.contains("/qing/lappEntrance.do")
                || StringUtils.isNotEmpty(appId)) && !StringUtils.isEmpty(ticket)) {
			isNeed = true;
		}
		if (!isNeed && "post".equalsIgnoreCase(request.getMethod())) {
			List<String> pathList = getConfiguredPaths();
			for (String newPath : pathList) {
				if (path.contains(newPath)) {
					isNeed = true;
					break;
				}
			}
		}
		return isNeed;
	}

	private YZJResult getYZJResult(HttpServletRequest request) throws IOException {
		YZJResult result = null;
		// Non-POST requests yield null, which makes the sign path fail.
		if (!"post".equalsIgnoreCase(request.getMethod())) {
			return null;
		}
		String body = HttpUtils.getBody(request);
		if (StringUtils.isNotEmpty(body)) {
			Map<String, Object> bodyMap = (Map<String, Object>) JSONUtils.cast(body, HashMap.class, true);
			if (bodyMap != null) {
				logger.info("body=" + body);
				result = wrapYzjResult(bodyMap);
			}
		}
		return result;
	}

	@NotNull
	private YZJResult wrapYzjResult(Map<String, Object> bodyMap) {
		YZJResult result = new YZJResult();
		result.setSign(StringUtils.getStringValue(bodyMap.get("sign")));
		if (bodyMap.get("param") != null) {
			Map<String, Object> paramMap = (Map<String, Object>) bodyMap.get("param");
			result.setOpenId(StringUtils.getStringValue(paramMap.get("openId")));
			if (paramMap.get("sourceIds") != null && StringUtils.isNotEmpty(paramMap.get("sourceIds").toString())) {
				List<String> idList = (List<String>) paramMap.get("sourceIds");
				result.setIdList(idList);
				result.setSourceType(StringUtils.getStringValue(paramMap.get("sourceType")));
			} else if (paramMap.get("bizIds") != null && StringUtils.isNotEmpty(paramMap.get("bizIds").toString())) {
				List<String> idList = (List<String>) paramMap.get("bizIds");
				result.setIdList(idList);
				result.setSourceType(StringUtils.getStringValue(paramMap.get("appId")));
			}
		}
		return result;
	}

	/**
	 * Reads yzj_sign_urls as comma-separated paths, each trimmed, so " /a , /b" gives /a and /b.
	 * An empty entry, as in "/a,,/b", becomes the empty string, which every path contains. When
	 * the property is unset or empty, only the default path is used.
	 */
	private List<String> getConfiguredPaths() {
		List<String> list = null;
		String cString = System.getProperty("yzj_sign_urls");
		if (StringUtils.isNotEmpty(cString)) {
			String[] cArray = cString.split(",");
			list = new ArrayList<String>(cArray.length);
			for (String url : cArray) {
				list.add(url.trim());
			}
		}
		if (list == null) {
			list = new ArrayList<String>(8);
			list.add(getDefaultUrl());
		}
		return list;
	}

	private String getDefaultUrl() {
		return "/wf/batchAgreeTask";
	}

	/**
	 * Returns null when no sign key is found or when the signer lookup or call throws. The caller
	 * treats null as a mismatch. The signer bean is fetched by class name and signs openId,
	 * sourceType and the id list with the key.
	 */
	private String generatSingkey(YZJResult yzjResult, String tenantId) {
		String newKey = null;
		if (yzjResult != null) {
			String signKey = getSignKey(tenantId);
			if (StringUtils.isNotEmpty(signKey)) {
				try {
					SignEncrypter signEncrypter = (SignEncrypter) BeanUtils.getBean("kd.bos.login.utils.SignEncrypterImpl");
					newKey = signEncrypter.genSign(signKey, yzjResult.getOpenId(), yzjResult.getSourceType(), yzjResult.getIdList());
				} catch (Exception e) {
					logger.error(e);
				}
			} else {
				logger.error("不能获得app sign key value ");
			}
		}
		return newKey;
	}

	private String getSignKey(String tenantId) {
		// 用tenantId标识不同签名的数据源
		String signKey = System.getProperty(tenantId + "_yzj_app_sign_key");
		if (StringUtils.isEmpty(signKey)) {
			signKey = System.getProperty("yzj_app_sign_key");
		}
		return signKey;
	}

	/**
	 * Holds the parsed body fields that feed sign generation. sourceType carries either the param
	 * sourceType or the param appId, depending on which id list was found.
	 */
	static class YZJResult {
		String sign;
		String openId;
		String sourceType;
		String appId;
		List<String> idList;

		public String getSourceType() {
			return sourceType;
		}

		public void setSourceType(String sourceType) {
			this.sourceType = sourceType;
		}

		public String getSign() {
			return sign;
		}

		public void setSign(String sign) {
			this.sign = sign;
		}

		public String getOpenId() {
			return openId;
		}

		public void setOpenId(String openId) {
			this.openId = openId;
		}

		public List<String> getIdList() {
			return idList;
		}

		public void setIdList(List<String> idList) {
			this.idList = idList;
		}

		public String getAppId() {
			return appId;
		}

		public void setAppId(String appId) {
			this.appId = appId;
		}
	}
}
