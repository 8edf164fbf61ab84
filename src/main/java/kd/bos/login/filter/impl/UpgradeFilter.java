/*
 * Stops normal requests while an upgrade is in progress. Only when both JVM properties
 * "enable.upgradetip" and "sys.portal.isUpdating" equal "true", ignoring case, is every request
 * other than the deploy and upgrade calls marked handled. Such requests are answered either with
 * JSON naming a redirect page or with an upgrade notice page. Otherwise the result is returned
 * unhandled.
 */
package kd.bos.login.filter.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.filter.HandleFilter;
import kd.bos.login.filter.HandleResult;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.JSONUtils;

public class UpgradeFilter implements HandleFilter{

	@Override
	public HandleResult doFilter(HttpServletRequest request, HttpServletResponse response, String glableSessoionId) throws IOException, ServletException {
		
		HandleResult result = new HandleResult();
		if(isUpdating()){
			String uri = request.getRequestURI();
			// The deploy and upgrade calls must pass through, or the upgrade could not run while
			// the notice is active.
			if(!isUpgradeProgressApi(uri)){
				result.setHandled(true);
				boolean isMobile = AgentUtil.isMobile(request);
				String page = null;
				if(isMobile){
					page = "mobile.html";
				}else{
					page = "index.html";
				}
				// .do calls get JSON with a RedirectURL; other requests get the HTML notice
				// pointing at the same page.
				if(uri.endsWith(".do")){
					Map<String, String> map = new HashMap<>();
					map.put("RedirectURL", page);
					ActionUtil.writeResponseJson(response, JSONUtils.toString(map));
				}else{
					LoginUtils.outputString(response, LoginUtils.getUpgradePageString(ResManager.loadKDString("系统升级维护中，请稍候。","UpgradeFilter_0", "bos-login"), page));
				}
			}
		}
		return result;
	}
	
	/**
	 * 读取JVM属性，是否处于升级中
	 * @return
	 */
	private boolean isUpdating() {
		String isUpdating = System.getProperty("sys.portal.isUpdating");
		String enableUpgradeTip = System.getProperty("enable.upgradetip");
		// The notice needs both flags, so setting only isUpdating shows nothing.
		return Boolean.TRUE.toString().equalsIgnoreCase(enableUpgradeTip) && Boolean.TRUE.toString().equalsIgnoreCase(isUpdating);
	}
	
	/**
	 * 是否升级过程中的部署api
	 * @param uri
	 * @return
	 */
	private boolean isUpgradeProgressApi(String uri){
		// A substring match, so these names anywhere in the URI pass through.
		boolean checkURI = uri.contains("doDeploy.do")||uri.contains("upgradeLogin.do")||uri.contains("beforeDeploy.do") || uri.contains("afterDeploy.do");
		return checkURI;
	}

}
