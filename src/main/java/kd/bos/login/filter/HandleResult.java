/*
 * Mutable holder for the outcome of a HandleFilter step. It records whether the request was
 * handled, the user and user source, account, language, client kind, third-party user info,
 * whether to keep filtering, and an optional replacement request. The language and client getters
 * fill in defaults on first read.
 */
package kd.bos.login.filter;

import java.util.Map;

import javax.servlet.http.HttpServletRequestWrapper;

import kd.bos.lang.Lang;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.thirdauth.UserProperType;

public class HandleResult {
	private boolean isHandled = false;//是否已经处理过了
	private UserProperType userType;//用户身份，获取用户来源
	private String user;//如果是本地用户则需要提供用户ID
	private boolean isNeedCreateContext = false;//是否需要后再创建Context
	private String accountId;
	private Lang language;
	private LoginClientEnum loginClient;
	/**
	 * Starts true, while isHandled, isNeedCreateContext and needDoFilter start false, so a step
	 * must clear it explicitly.
	 */
	private boolean needGetUserInfo = true;
	private Map<String, String> userInfo;//第三方登录的用户信息
	private boolean needDoFilter = false;//是否需要继续过滤
	private String authType; // 认证类型
	private HttpServletRequestWrapper requestWrapper;//是否需要替换request


	public boolean isNeedDoFilter() {
		return needDoFilter;
	}

	public void setNeedDoFilter(boolean needDoFilter) {
		this.needDoFilter = needDoFilter;
	}

	public LoginClientEnum getLoginClient() {
		// A null client is replaced by WEB and stored, so later reads also see WEB until a setter
		// call changes it.
		if (loginClient == null){
			loginClient = LoginClientEnum.WEB;
		}
		return loginClient;
	}

	public void setLoginClient(LoginClientEnum loginClient) {
		this.loginClient = loginClient;
	}

	public boolean isHandled() {
		return isHandled;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public Lang getLanguage() {
		// Same lazy default for language: zh_CN when none was set.
		if(language == null) {
			language = Lang.zh_CN;
		}
		return language;
	}

	public void setLanguage(Lang language) {
		this.language = language;
	}

	public void setHandled(boolean isHandled) {
		this.isHandled = isHandled;
	}

	public UserProperType getUserType() {
		return userType;
	}

	public void setUserType(UserProperType userType) {
		this.userType = userType;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public boolean isNeedCreateContext() {
		return isNeedCreateContext;
	}

	public void setNeedCreateContext(boolean isNeedCreateContext) {
		this.isNeedCreateContext = isNeedCreateContext;
	}

	public boolean isNeedGetUserInfo() {
		return needGetUserInfo;
	}

	public void setNeedGetUserInfo(boolean needGetUserInfo) {
		this.needGetUserInfo = needGetUserInfo;
	}

	/**
	 * Null until a step sets it; the setter stores the caller's map itself, so later changes to
	 * that map show here.
	 */
	public Map<String, String> getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(Map<String, String> cUserInfo) {
		this.userInfo = cUserInfo;
	}	

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}
	
	/**
	 * Null unless a step supplies a wrapper.
	 */
	public HttpServletRequestWrapper getRequestWrapper() {
		return requestWrapper;
	}
	
	public void setRequestWrapper(HttpServletRequestWrapper requestWrapper) {
		this.requestWrapper = requestWrapper;
	}
}
