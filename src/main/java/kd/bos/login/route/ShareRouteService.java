/*
 * Turns a share-link request into a session id. route takes the path part after "/share/" and acts
 * only when it contains underscores and its first underscore-separated part is numeric. It then
 * reuses a qualifying existing cookie for the second part, or looks the share up. A missing or
 * expired share is rejected with error code 40100, and a valid one gets its session id from
 * ShareSession. Any other path yields null or, without a "/share/" part, an exception.
 */
package kd.bos.login.route;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.login.CacheLoginData;
import kd.bos.login.utils.LoginUtils;
import kd.bos.share.NoCodeShare;
import kd.bos.share.service.NoCodeShareSerivce;
import kd.bos.share.service.ShareSerivce;
import kd.bos.share.session.ShareSession;

import org.apache.commons.lang3.StringUtils;

public class ShareRouteService implements RouteService {
	private ShareSerivce shareSerivce = new NoCodeShareSerivce();

	private static final String NO_CODE_SHARE_PREFIX = "/share/";

	private static final String UNDER_LINE = "_";
	private static final String errorCode="40100";


	@Override
	public String route(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Passes null as the cookie; the three-argument version overwrites that parameter before
		// reading it.
		return route(request,response,null);
	}


	@Override
	public String route(HttpServletRequest request, HttpServletResponse response, String cookie) throws IOException {
		String uri = request.getRequestURI();
		// For "/app/share/123_acc_x", split gives ["/app", "123_acc_x"], so shareid is
		// "123_acc_x". A URI ending in "/share/" yields one element because trailing empty strings
		// are dropped, so the exception below is thrown.
		String[] shares = uri.split(NO_CODE_SHARE_PREFIX);
		String shareid = null;
		if (shares.length > 1) {
			shareid = shares[1];
		}

		if (shareid == null) {
			throw new RuntimeException(ResManager.loadKDString("没有shareid！","ShareRouteService_0","bos-login"));
		}
		// A shareid without an underscore returns null. Parts 0, 1 and 2 are all used below, so a
		// usable id has at least three parts.
		if(shareid.contains(UNDER_LINE)){
			String[] strings=shareid.split(UNDER_LINE);
			// StringUtils.isNumeric is false for "" and for signs or dots, so "_acc_x" or
			// "1.5_acc_x" returns null.
			if(!StringUtils.isNumeric(strings[0])){
				return null;
			}
			// A qualifying existing cookie is returned at once, skipping the share lookup and
			// expiry checks.
			cookie = getCurrentCookie(request,strings[1]);
			if(cookie!=null) return cookie;
			NoCodeShare noCodeShare=(NoCodeShare)shareSerivce.getShareById(strings[0], strings[1]);
			if(noCodeShare == null){
				throw new KDException(new ErrorCode(errorCode, ResManager.loadKDString("分享链接已失效！","ShareRouteService_2","bos-login")));
			}
			// Only a current time strictly greater than getExpireTime() fails, so a link is still
			// accepted at exactly its expire time.
			Long now=System.currentTimeMillis();
			if(now>noCodeShare.getExpireTime()){
				throw new KDException(new ErrorCode(errorCode, ResManager.loadKDString("分享链接已过期！","ShareRouteService_1","bos-login")));
			}
			return ShareSession.getShareSessionId(request,response,strings[0], strings[1], strings[2]);
		}
		return null;
	}

	/**
	 * Returns the request's cookie only when no "nocode_share" attribute is cached for it and its
	 * session maps to a user id that is non-empty and neither "-1" nor "0"; otherwise returns
	 * null.
	 */
	private String getCurrentCookie( HttpServletRequest request ,String accountId) {
		String cookie= LoginUtils.getKDCookieValue(request,accountId);
		if(cookie!=null){
			String shareIdCache = CacheLoginData.getAttribute("nocode_share",cookie);
			if(StringUtils.isEmpty(shareIdCache)){
				String userId = LoginUtils.getUserIdFromSession(cookie,true);
				if(StringUtils.isNotEmpty(userId)){
					if(!"-1".equals(userId) && !"0".equals(userId)){
						return cookie;
					}
				}
			}
		}
		return null;
	}

	private boolean validationUrl( String url , String shareUrl ) {
		if(url.contains(shareUrl)) {
			return true;
		}
		return false;
	}
}
