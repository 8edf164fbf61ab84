/*
 * Sample single sign-on handler for the third-party authentication hook. The login call always
 * redirects the browser to the application's own login page, and the authentication call always
 * reports failure, so no user is ever signed in through it.
 */
package kd.bos.login.demo;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.util.RevProxyUtil;

/**
 * 
 * 第三方单点登录
 *
 */
public class DemoSSO implements ThirdSSOAuthHandler{

	@Override
	public void callTrdSSOLogin(HttpServletRequest request,
			HttpServletResponse gotoPageRes, String gotoURL) {
        request.getParameter("apptype");
		 
        // The context path may or may not end in a slash, and the branch below adds exactly one,
        // e.g. "/ierp" becomes "/ierp/login.html".
        String gotoLoginPage = RevProxyUtil.getURLContextPath(request);
        try {
			if(gotoLoginPage.endsWith("/")){
				gotoLoginPage += "login.html";
			}else{
				gotoLoginPage += "/login.html";
			}
			gotoPageRes.sendRedirect(gotoLoginPage);
		} catch (IOException e) {
			// This method declares no checked exceptions, so the redirect's IOException is
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public UserAuthResult getTrdSSOAuth(HttpServletRequest authRequest ,HttpServletResponse servletResponse) {
		UserAuthResult authResult = new UserAuthResult();
		authResult.setSucess(false);
		return authResult;
	}

}
