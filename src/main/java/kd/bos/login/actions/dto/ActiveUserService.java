/*
 * Carries the password checks and the reset for activating a user. Construction decides whether
 * the password was already changed. When it was, every check returns success and no reset is made.
 * Otherwise the decrypted request password drives the strategy checks and an encrypted, salted
 * reset through a dispatched BOS service.
 */
package kd.bos.login.actions.dto;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.service.dto.LoginUserDTO;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.PasswordEncryptUtil;

/**
 * 激活用户service
 * 
 */
public class ActiveUserService {

	private static final String SUCCESS = "success";
	private boolean hasChanged;
	private String password;

	/**
	 * Any value other than "true" (ignoring case), including null, leaves hasChanged false and
	 * password null.
	 */
	public ActiveUserService(String hasChanged) {
		this.hasChanged = Boolean.parseBoolean(hasChanged);
	}

	public ActiveUserService(HttpServletRequest request, String user, Account currentCenter) {
		String hasChangedPwd = request.getParameter("hasChangedPwd");
		this.hasChanged = Boolean.parseBoolean(hasChangedPwd);
		if (!hasChanged) {
			String passwordEn = request.getParameter("password");
			String accessKey = request.getParameter("accessKey");
			// The password arrives encrypted and is decrypted with the user, accessKey and account
			// id. It is kept only when hasChanged is false.
			this.password = LoginUtils.getDecryptedPassword(passwordEn, user, accessKey, currentCenter.getAccountId());
			
		}
	}

	public Map<String, Object> customVerifyPassword() {
		Map<String, Object> mpData = new HashMap<>(8);
		if (!hasChanged) {
			mpData = PswStrategyService.customVerifyPassword(password);
			// Only an explicit false returns early. A missing success flag is set to true below.
			if ((null != mpData.get(SUCCESS)) && !((Boolean) mpData.get(SUCCESS))) {
				return mpData;
			}
		}
		mpData.put(SUCCESS, true);
		return mpData;
	}

	public Map<String, Object> verifyPwdByStrategy(Map<String, String> paramMap, Account currentCenter) {
		Map<String, Object> mpData = new HashMap<>(8);
		if (!hasChanged) {
			// fid must be a numeric user id string, or Long.parseLong throws.
			return PswStrategyService.verifyPwdByStrategy(currentCenter, Long.parseLong(paramMap.get("fid")), password,
					null);
		}
		mpData.put(SUCCESS, true);
		return mpData;
	}

	public boolean resetPassWord(Map<String, String> paramMap, LoginUserDTO loginUserDTO) {
		if (!hasChanged) {
			String passwordEn = PasswordEncryptUtil.getEncryptePasswordWithSalt(password,
					LoginUtils.getCorrectUserIDSalt(paramMap.get("fid")));
			loginUserDTO.setPassword(passwordEn);
			return resetUserPassword(loginUserDTO);
		}
		return true;
	}

	public boolean resetUserPassword(LoginUserDTO loginUserDTO) {
		Object data = DispatchServiceHelper.invokeBOSService("ILoginUserService", "resetUserPassword", loginUserDTO);
		// Comparing the string form accepts Boolean true or the text "true". A null result becomes
		// "null" and yields false.
		if ("true".equals(String.valueOf(data))) {
			return true;
		}
		return false;
	}
}
