/*
 * Holds the default message text for DingTalk login error codes DDErrorMsg_2 to DDErrorMsg_13.
 * Each entry is a MultiLangEnumBridge that uses the code as resource key and "bos-login" as
 * project. getCodeMsg returns the loaded string, or "" for a code not in the map.
 * DDAuthticationPublic builds its errors from these texts and uses that "" to tell whether an
 * exception's code belongs here.
 */
package kd.bos.login.thirdauth.app.dingding;

import java.util.HashMap;
import java.util.Map;

import kd.bos.login.emun.MultiLangEnumBridge;

public class DDErrorMsg {

	private static final String BOS_LOGIN = "bos-login";
	/**
	 * Filled once by the static block when the class initialises and only read afterwards.
	 */
	private static Map<String, MultiLangEnumBridge> errorCodeMap = new HashMap<>();
	/**
	 * Each constant equals one map key, with its number offset by 10000: DD10002 is
	 * "DDErrorMsg_2".
	 */
	final static String  DD10002="DDErrorMsg_2";
	final static String  DD10003="DDErrorMsg_3";
	final static String  DD10004="DDErrorMsg_4";
	final static String  DD10005="DDErrorMsg_5";
	final static String  DD10006="DDErrorMsg_6";
	final static String  DD10007="DDErrorMsg_7";
	final static String  DD10008="DDErrorMsg_8";
	final static String  DD10009="DDErrorMsg_9";
	final static String  DD10010="DDErrorMsg_10";
	final static String  DD10011="DDErrorMsg_11";
	final static String  DD10012="DDErrorMsg_12";
	final static String  DD10013="DDErrorMsg_13";
	static {
		errorCodeMap.put("DDErrorMsg_2", new MultiLangEnumBridge("应用免登URL缺少appkey参数，请前往钉钉管理后台修改应用首页地址。","DDErrorMsg_2", BOS_LOGIN));
		errorCodeMap.put("DDErrorMsg_3", new MultiLangEnumBridge("应用秘钥为空，请检查配置。","DDErrorMsg_3", BOS_LOGIN));
		errorCodeMap.put("DDErrorMsg_4", new MultiLangEnumBridge("获取token为空。","DDErrorMsg_4", BOS_LOGIN));
		errorCodeMap.put("DDErrorMsg_5", new MultiLangEnumBridge("获取钉钉用户id为空。","DDErrorMsg_5", BOS_LOGIN));
		errorCodeMap.put("DDErrorMsg_6", new MultiLangEnumBridge("获取钉钉用户身份为空。","DDErrorMsg_6", BOS_LOGIN));
		errorCodeMap.put("DDErrorMsg_7", new MultiLangEnumBridge("获取用户邮箱信息失败，请检查钉钉通讯录是否绑定邮箱，且是否开通获取邮箱接口权限。","DDErrorMsg_7", BOS_LOGIN));
		errorCodeMap.put("DDErrorMsg_8", new MultiLangEnumBridge("获取用户手机信息失败，请检查钉钉通讯录是否绑定手机号，且是否开通获取手机号接口权限。","DDErrorMsg_8", BOS_LOGIN));
		errorCodeMap.put("DDErrorMsg_9", new MultiLangEnumBridge("应用已禁用，请启用后重试。","DDErrorMsg_9", BOS_LOGIN));
		// Entries 10 to 13 carry a %s placeholder for detail supplied when the error is raised.
		errorCodeMap.put("DDErrorMsg_10", new MultiLangEnumBridge("连接超时，访问链接：%s，请检查网络。","DDErrorMsg_10", BOS_LOGIN));
		errorCodeMap.put("DDErrorMsg_11", new MultiLangEnumBridge("获取token失败，详情：%s。","DDErrorMsg_11", BOS_LOGIN));
		errorCodeMap.put("DDErrorMsg_12", new MultiLangEnumBridge("获取钉钉用户id失败，详情：%s。","DDErrorMsg_12", BOS_LOGIN));
		errorCodeMap.put("DDErrorMsg_13", new MultiLangEnumBridge("获取钉钉用户身份失败，详情：%s。","DDErrorMsg_13", BOS_LOGIN));
	}
	
	/**
	 * 根据错误码获取错误信息
	 * @param code 错误码
	 * @return 错误信息
	 */
	public static String getCodeMsg(String code) {
		MultiLangEnumBridge errorMsg =errorCodeMap.get(code);
		// A null or unknown code finds no entry and yields "" rather than null.
		return errorMsg == null ? "" : errorMsg.loadKDString();
	}
	
}
