/*
 * Marked deprecated and does no processing: doFilter returns a new HandleResult without reading
 * the request or writing the response.
 */
package kd.bos.login.filter.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.filter.HandleFilter;
import kd.bos.login.filter.HandleResult;

/**
 * 新门户处理类
 */
@Deprecated
public class NewPortalFilter implements HandleFilter {
	private static final Log logger = LogFactory.getLog(NewPortalFilter.class);
	private static final String HOME_PAGE = "home_page";

	private static final String PC_MAIN_CONSOLE = "pc_main_console";
	private static List<String> portalPage = Arrays.asList(HOME_PAGE, PC_MAIN_CONSOLE);

	/**
	 * Callers get HandleResult's defaults for every request, whatever the URI or the session id.
	 */
	@Override
	public HandleResult doFilter(HttpServletRequest request, HttpServletResponse response, String glableSessoionId)
			throws IOException, ServletException {
		HandleResult result = new HandleResult();
		return result;
	}
}
