/*
 * Supports anonymous access to forms. getFormId takes the form from "form", then from "formId",
 * and falls back to "pc_main_console" for the root page without a pageId. judgeGuestFormPermission
 * builds a request context from the session and asks FormService checkGuestAccess about the form
 * and, when given, about billFormId. When access is denied it sends the browser to login: through
 * the SSO plugin if the account has a third-party source and a plugin, otherwise to a login page
 * chosen by device and login type. A return of true means the response has already been sent.
 */
package kd.bos.login.handler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.sso.ISSOLogin;
import kd.bos.login.sso.SSOAuth;
import kd.bos.login.sso.SSOErrorCode;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.session.SessionInfo;
import kd.bos.util.RevProxyUtil;

/**
 * 匿名访问相关类
 * 
 */
public class GuestManager {
	protected static Log logger = LogFactory.getLog(GuestManager.class);
			
	public String getFormId(HttpServletRequest request) {
		String form = request.getParameter("form");
		if (StringUtils.isEmpty(form))
			form = request.getParameter("formId");
		// The default only applies when no form is named and the request is for the root page
		// without a pageId.
		if ((StringUtils.isEmpty(form)) && (LoginUtils.isRootPage(request)) && (!LoginUtils.isIincludePageId(request))) {
			form = "pc_main_console";
		}
		return form;
	}
	
	public boolean judgeGuestFormPermission(HttpServletRequest request, HttpServletResponse response, String globalSessionId, String form) throws IOException{
		String billFormId = request.getParameter("billFormId");
		boolean hasRight = false;
		try {
			SessionInfo si = LoginUtils.getSessionInfoBySessionId(request, globalSessionId);
			if (si != null) {
				// The context must exist before the service call, which runs under it.
				RequestContextCreator.create(request, globalSessionId, si);
				Object formObject = DispatchServiceHelper.invokeBOSService("FormService", "checkGuestAccess", new Object[] { form });
				if ((formObject instanceof Boolean)) {
					hasRight = ((Boolean)formObject).booleanValue();
				}
				// The billFormId answer replaces the form's answer, so when billFormId is present
				// it alone decides.
				if(StringUtils.isNotEmpty(billFormId)){
					formObject = DispatchServiceHelper.invokeBOSService("FormService", "checkGuestAccess", new Object[] { billFormId });
					if ((formObject instanceof Boolean)) {
						hasRight = ((Boolean)formObject).booleanValue();
					}
				}
			}
		} catch (Exception e) {
			logger.error("调用FormService。checkGuestAccess 失败 ", e);
			hasRight = false;
		}
		if (!hasRight) {
			// For form "abc" on a desktop this becomes "index.html?form=abc", then prefixed with
			// the URL context path.
			String url = "?form=" + form;
			if (isMobile(request))
				url = "mobile.html" + url;
			else {
				url = "index.html" + url;
			}
			url = RevProxyUtil.getURLContextPath(request) + url;
			String accountIdParameter = LoginUtils.getAccountIdByCookie(globalSessionId);
			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, RevProxyUtil.getTenantId(request));
			String plugin = currentCenter.getSsoPlugin();
			// SSO login is used only when the account allows the third-party source type and names
			// an SSO plugin.
			if ((LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())) && (StringUtils.isNotEmpty(plugin))) {
				showLoginPage(request, response, url);
			} else {
				redirectToYZJLogin(request, response, url);
			}
			return true;
		}
		return false;
	}
	
		
	private boolean isMobile(HttpServletRequest request) {
		String path = request.getRequestURI();
		// A device counts as mobile for yzjShareOpen with device "mob", for lappEntrance, or for a
		// servlet path containing "/mobile.html".
		boolean isMobile = (path.contains("/integration/yzjShareOpen.do")) && ("mob".equals(request.getParameter("device")));
		isMobile |= path.contains("/qing/lappEntrance.do");
		if (Pattern.matches(".*/mobile.html.*", request.getServletPath().toLowerCase(Locale.ENGLISH))) {
			isMobile = true;
		}
		return isMobile;
	}
	
	private void showLoginPage(HttpServletRequest request, HttpServletResponse response, String redirectUrl) throws IOException {
		try {
			ISSOLogin ssoIntel = new SSOAuth(request, response);
			ssoIntel.callSSOLogin(redirectUrl);
		} catch (KDException e) {
			// When the error code is an SSO one, the fallback login uses the current request URL
			// as the redirect instead of the one passed in.
			if (SSOErrorCode.match(e.getErrorCode())) {
				redirectToYZJLogin(request, response);
			} else {
				throw e;
			}
		}
	}
	
	private void redirectToYZJLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    String reRedirectUrl = getRedirectUrl(request);
    redirectToYZJLogin(request, response, reRedirectUrl);
  }

  private void redirectToYZJLogin(HttpServletRequest request, HttpServletResponse response, String reRedirectUrl) throws IOException {
    String mainWebSite = RevProxyUtil.getURLContextPath(request);
    String redirectUrl = null;
    String path = request.getRequestURI();
    boolean isMobile = (path.contains("/integration/yzjShareOpen.do")) && ("mob".equals(request.getParameter("device")));
    isMobile |= path.contains("/qing/lappEntrance.do");
    // Uses the same mobile test as isMobile; the desktop pages are chosen here, the mobile login
    // page in the else branch.
    if ((!Pattern.matches(".*/mobile.html.*", request.getServletPath().toLowerCase(Locale.ENGLISH))) && (!isMobile)) {
      redirectUrl = "index.html";
      String newUrl = URLEncoder.encode(reRedirectUrl);

      String loginType = request.getParameter("aiLoginType");
      // aiLoginType picks the face, voice or account login page; any other value uses the plain
      // login page.
      if ("face".equalsIgnoreCase(loginType))
        redirectUrl = String.format("%slogin-face.html?redirect=%s", new Object[] { mainWebSite, newUrl });
      else if ("voice".equalsIgnoreCase(loginType))
        redirectUrl = String.format("%slogin-voice.html?redirect=%s", new Object[] { mainWebSite, newUrl });
      else if ("account".equalsIgnoreCase(loginType))
        redirectUrl = String.format("%slogin-account.html?redirect=%s", new Object[] { mainWebSite, newUrl });
      else {
        redirectUrl = String.format("%slogin.html?redirect=%s", new Object[] { mainWebSite, newUrl });
        // On an MC system the plain login page is replaced by login-mc.html.
        if (LoginUtils.isMCSystem()) {
          redirectUrl = String.format("%slogin-mc.html?redirect=%s", new Object[] { mainWebSite, newUrl });
        }
      }
      response.sendRedirect(redirectUrl);
    } else {
      redirectUrl = String.format("%slogin-mobile.html?redirect=%s", new Object[] { mainWebSite, URLEncoder.encode(reRedirectUrl) });
      response.sendRedirect(redirectUrl);
    }
  }

  private String getRedirectUrl(HttpServletRequest request)
  {
    String returnValue = "";
    if (request != null) {
      String olUrl = request.getRequestURI();
      // The query string is kept only when it is non-empty and SecurityUtils.checkXss returns
      // false for it.
      if ((StringUtils.isNotEmpty(request.getQueryString())) && (!SecurityUtils.checkXss(request.getQueryString()))) {
        olUrl = new StringBuilder().append(olUrl).append("?").append(request.getQueryString()).toString();
      }

      // For context "/ierp", "/ierp/index.html?x=1" becomes "index.html?x=1" before the URL
      // context path is put in front.
      String newUrl = olUrl.replace(new StringBuilder().append(request.getContextPath()).append("/").toString(), "");

      returnValue = RevProxyUtil.getURLContextPath(request) + newUrl;
    }
    return returnValue;
  }
}
