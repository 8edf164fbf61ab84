/*
 * Reads per-account common parameters and per-user info maps held in LocalCacheUtils, each keyed
 * by the account id plus a fixed suffix. Common parameters are fetched from ConfigureationService
 * on a cache miss and then stored. Every typed getter goes through that one loader. User info is
 * only read, put and removed here.
 */
package kd.bos.login.utils;

import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.login.user.ConfigureationService;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ParametersUtils {

	private static final String COMMON_PARAMETERS = "_commonparameters";
	private static final String USER_KEYS = "_USER_";
	
	public static String getCommonStringParameters(Account currentCenter, String key) {
		String returnValue = null;
		Map<String, Object> commonParameters = getCommonParameters(currentCenter);
		// Only String values are returned. An Integer value gives null here, but the two-argument
		// getCommonParameters would give "1".
		if (commonParameters != null && commonParameters.get(key) instanceof String) {
			returnValue = (String) commonParameters.get(key);
		}
		
		return returnValue;
	}

	@SdkInternal
	public static Map<String, Object> getCommonParameters(Account currentCenter) {
		Map<String, Object> commonParameters = null;
		//先从缓存取，缓存没有再去配置中心取
		Object listObj = LocalCacheUtils.get(currentCenter.getAccountId()+COMMON_PARAMETERS);
		if (listObj != null) {
			commonParameters = (Map<String, Object>) listObj;
		}else {
			commonParameters = ConfigureationService.getCommonParameters(currentCenter);
			LocalCacheUtils.put(currentCenter.getAccountId()+COMMON_PARAMETERS,commonParameters);			
		}
		
		return commonParameters;
	}
	
	/**
	 * 读取common_paramters中的字符串类型数据	 
	 * @param currentCenter
	 * @param key
	 * @return
	 */
	public static String getCommonParameters(Account currentCenter,String key) {
		Map<String,Object> commonParameters = getCommonParameters(currentCenter);
		if(commonParameters!=null&&commonParameters.get(key)!=null) {
			return String.valueOf(commonParameters.get(key));
		}
		return null;
	}
	
	/**
	 * 读取False/True/0/1类型数据。	 
	 * @param currentCenter
	 * @param key
	 * @return
	 */
	public static boolean getBooleanParameters(Account currentCenter,String key) {
		String param = getCommonParameters(currentCenter,key);
		// parseBoolean ignores case, so "TRUE" and "1" give true. "0", "yes" or a missing key give
		// false.
		return Boolean.parseBoolean(param)||"1".equals(param);
	}
	
    /**
     * 获取用户信息
     * @param currentCenter
     * @param userKey
     * @return
     */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getUserInfoBykey(Account currentCenter, String userKey) {
		Map<String, String> returnMap = null;
		// A null account or an empty key returns null without touching the cache.
		if (currentCenter!= null && StringUtils.isNotEmpty(userKey)) {
			Object listObj = LocalCacheUtils.get(getUserCacheKey(currentCenter, userKey));
			if (listObj != null) {
				returnMap = (Map<String, String>) listObj;
			}
		}
		return returnMap;
	}

	private static String getUserCacheKey(Account currentCenter, String userKey) {
		// Account "100" and user key "abc" give "100_USER_abc". Get, put and remove all build
		// their keys here, so they hit the same entry.
		return new StringBuilder(currentCenter.getAccountId()).append(USER_KEYS).append(userKey).toString();
	}

    /**
     * 放入用户信息
     * @param currentCenter
     * @param userKey
     * @param map
     */
	public static void putUserInfoBykey(Account currentCenter, String userKey, Map<String, String> map) {
		// Unlike getUserInfoBykey, this and removeUserInfoBykey do not check for a null account or
		// an empty key.
		LocalCacheUtils.put(getUserCacheKey(currentCenter, userKey),map);
	}

    /**
     * 移除用户信息
     * @param currentCenter
     * @param userKey
     */
	public static void removeUserInfoBykey(Account currentCenter, String userKey) {
		LocalCacheUtils.remove(getUserCacheKey(currentCenter, userKey));
	}

}
