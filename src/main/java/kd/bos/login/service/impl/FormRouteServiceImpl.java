/*
 * Decides whether a login request should be redirected to a replacement form for a third-party
 * light app. isJumpRoute first lets the new-portal filter handle the request, and runs
 * thirdAppJumpRoute only when that filter declines. That path resolves an app id from the request
 * parameters and loads the app's enabled route scheme into a small lookup map. It then redirects
 * index.html or mobile.html requests whose form parameter has a mapped destination. Every other
 * request returns false without a redirect.
 */
package kd.bos.login.service.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.route.RouteService;
import kd.bos.login.service.NewPortalService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class FormRouteServiceImpl implements RouteService {

	private static final Log logger = LogFactory.getLog(FormRouteServiceImpl.class);

	private static final String MOBILE_HTML = "mobile.html";

	private static final String INDEX_HTML = "index.html";

	private static final String FORM = "form";

	private static final String FORM_ID = "formId";

	private static final String CLIENT_TYPE = "web";


	@Override
	public boolean isJumpRoute(HttpServletRequest request, HttpServletResponse response, String sessionId)
			throws IOException {
		// The portal filter takes precedence: when it reports the request as handled, third-app
		// routing is never consulted.
		boolean isHandle = NewPortalService.newPortalFilter(request, response, sessionId);
		if (isHandle)
			return true;
		return thirdAppJumpRoute(request, response);
	}

	/**
	 * Returns true only after a redirect has been sent. A blank app id, an app with no usable
	 * scheme, a page other than index.html or mobile.html, or an unmapped form each yield false,
	 * and any exception is logged and also yields false.
	 */
	public boolean thirdAppJumpRoute(HttpServletRequest request, HttpServletResponse response) {
		try {
			String lightAppId = this.getLightAppId(request);
			if (StringUtils.isBlank(lightAppId))
				return false;
			Map<String, String> routeSchemes = this.getThirdAppRouteSchemes(lightAppId);
			if (ObjectUtils.isEmpty(routeSchemes))
				return false;
			if (!request.getRequestURI().endsWith("mobile.html") && !request.getRequestURI().endsWith("index.html"))
				return false;
			String url = "";
			if (request.getRequestURI().endsWith("mobile.html")) {
				// Mobile pages look up the raw form parameter because mobile source forms are
				// stored without a prefix; e.g. a scheme mapping mobile source m1 to m2 turns
				// mobile.html?form=m1 into mobile.html?form=m2.
				if (StringUtils.isBlank(routeSchemes.get(request.getParameter("form"))))
					return false;
				url = "mobile.html?form=" + routeSchemes.get(request.getParameter("form"));
			} else if (request.getRequestURI().endsWith("index.html")) {
				// Web keys carry a "web" prefix so web and mobile mappings of the same source form
				// number do not collide in one map; formId x1 is looked up as "webx1".
				String formId = routeSchemes.get("web" + request.getParameter("formId"));
				if (StringUtils.isBlank(formId))
					return false;
				url = "index.html?formId=" + formId;
			}
			// Appends the parameter string LoginUtils builds from the current request, then
			// prefixes the context path that RevProxyUtil derives from the request.
			String params = LoginUtils.builderParamter(request);
			url = RevProxyUtil.getURLContextPath(request) + url + params;
			response.sendRedirect(url);
			return true;
		} catch (Exception e) {
			logger.error("FormRouteServiceImpl--error", e);
			return false;
		}
	}

	/**
	 * Picks the first non-blank candidate in this order: lightAppId itself; then appid and
	 * client_id, only if a ticket parameter is present; then appkey, agentid and flyBookAppId,
	 * only if a code parameter is present. With neither ticket nor code, only lightAppId counts.
	 */
	private String getLightAppId(HttpServletRequest request) {
		String lightAppId = request.getParameter("lightAppId");
		if (StringUtils.isBlank(lightAppId) && StringUtils.isNotBlank(request.getParameter("ticket")))
			lightAppId = request.getParameter("appid");
		if (StringUtils.isBlank(lightAppId) && StringUtils.isNotBlank(request.getParameter("ticket")))
			lightAppId = request.getParameter("client_id");
		if (StringUtils.isBlank(lightAppId) && StringUtils.isNotBlank(request.getParameter("code")))
			lightAppId = request.getParameter("appkey");
		if (StringUtils.isBlank(lightAppId) && StringUtils.isNotBlank(request.getParameter("code")))
			lightAppId = request.getParameter("agentid");
		if (StringUtils.isBlank(lightAppId) && StringUtils.isNotBlank(request.getParameter("code")))
			lightAppId = request.getParameter("flyBookAppId");
		return lightAppId;
	}

	/**
	 * Builds at most two entries and reads only the first enabled row loaded for the app. Each
	 * source/destination pair is added only when both numbers are non-blank, so an app with no
	 * rows, or only half-filled pairs, gives an empty map.
	 */
	private Map<String, String> getThirdAppRouteSchemes(String lightAppId) {
		Map<String, String> result = new HashMap<>(2);
		DynamicObject[] routeSchemes = BusinessDataServiceHelper.load("third_app_route_schemes",
				"sourceform.number,destform.number,mobilesourceform.number,mobiledestform.number",
				new QFilter[] { new QFilter("thirdappid", "=", lightAppId), new QFilter("enable", "=", "1") });
		if (ObjectUtils.isEmpty(routeSchemes))
			return result;
		DynamicObject routeScheme = routeSchemes[0];
		if (StringUtils.isNotBlank(routeScheme.getString("sourceform.number"))
				&& StringUtils.isNotBlank(routeScheme.getString("destform.number")))
			result.put("web" + routeScheme.getString("sourceform.number"), routeScheme.getString("destform.number"));
		if (StringUtils.isNotBlank(routeScheme.getString("mobilesourceform.number"))
				&& StringUtils.isNotBlank(routeScheme.getString("mobiledestform.number")))
			result.put(routeScheme.getString("mobilesourceform.number"),
					routeScheme.getString("mobiledestform.number"));
		return result;
	}

	@Override
	public String route(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return null;
	}

	@Override
	public String route(HttpServletRequest request, HttpServletResponse response, String cookie) throws IOException {
		return null;
	}
}
