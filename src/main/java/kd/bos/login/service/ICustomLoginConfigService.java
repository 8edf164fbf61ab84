/*
 * Contract for building login-page configuration maps from an HTTP request, with overloads that
 * also take an API data string or a third-party app id.
 */
package kd.bos.login.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface ICustomLoginConfigService {
	public Map<String, Object> getLoginConfigServiceData(HttpServletRequest request,String apiData) ;

	public Map<String, Object> getLoginConfigServiceData(HttpServletRequest request) ;

	public Map<String, Object> getLoginConfigExtData(HttpServletRequest request, String thirdAppId);

	public Map<String, Object> getLoginConfigExtData(HttpServletRequest request);
}
