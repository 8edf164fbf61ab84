/*
 * Holds the default message text for FeiShu login error codes FeiShuErrorMsg_2 to
 * FeiShuErrorMsg_10. Each entry is a MultiLangEnumBridge keyed by the code under project
 * "bos-login". getCodeMsg returns the loaded string, or "" for an unknown code. FeiShuAuthtication
 * uses these texts for its errors and checks that "" to decide whether a caught code is registered
 * here.
 */
package kd.bos.login.thirdauth.app.feishu;

import java.util.HashMap;
import java.util.Map;

import kd.bos.login.emun.MultiLangEnumBridge;

public class FeiShuErrorMsg {

	private static final String BOS_LOGIN = "bos-login";
	/**
	 * Written only in the static block, then only read through getCodeMsg.
	 */
	private static Map<String, MultiLangEnumBridge> errorCodeMap = new HashMap<>();
	/**
	 * Each constant equals one map key with its number offset by 10000: FEISHU10002 is
	 * "FeiShuErrorMsg_2".
	 */
	final static String FEISHU10002 = "FeiShuErrorMsg_2";
	final static String FEISHU10003 = "FeiShuErrorMsg_3";
	final static String FEISHU10004 = "FeiShuErrorMsg_4";
	final static String FEISHU10005 = "FeiShuErrorMsg_5";
	final static String FEISHU10006 = "FeiShuErrorMsg_6";
	final static String FEISHU10007 = "FeiShuErrorMsg_7";
	final static String FEISHU10008 = "FeiShuErrorMsg_8";
	final static String FEISHU10009 = "FeiShuErrorMsg_9";
	final static String FEISHU10010 = "FeiShuErrorMsg_10";

	static {
		errorCodeMap.put("FeiShuErrorMsg_2", new MultiLangEnumBridge("获取code信息为空，请检查应用主页地址。", "FeiShuErrorMsg_2", BOS_LOGIN));
		errorCodeMap.put("FeiShuErrorMsg_3", new MultiLangEnumBridge("应用ID参数为空，请检查配置。", "FeiShuErrorMsg_3", BOS_LOGIN));
		errorCodeMap.put("FeiShuErrorMsg_4", new MultiLangEnumBridge("应用免登URL缺少flyBookAppId参数，请前往飞书管理后台修改应用首页地址。", "FeiShuErrorMsg_4",
				BOS_LOGIN));
		errorCodeMap.put("FeiShuErrorMsg_5", new MultiLangEnumBridge("应用秘钥为空，请检查配置。", "FeiShuErrorMsg_5", BOS_LOGIN));
		errorCodeMap.put("FeiShuErrorMsg_6", new MultiLangEnumBridge("获取飞书用户身份失败为空。", "FeiShuErrorMsg_6", BOS_LOGIN));
		errorCodeMap.put("FeiShuErrorMsg_7", new MultiLangEnumBridge("获取token为空。", "FeiShuErrorMsg_7", BOS_LOGIN));
		errorCodeMap.put("FeiShuErrorMsg_8", new MultiLangEnumBridge("获取到用户手机信息失败，请检查飞书通讯录是否绑定手机号，且是否开通获取手机号权限。", "FeiShuErrorMsg_8",
				BOS_LOGIN));
		// Entries 9 and 10 carry a %s placeholder for detail supplied when the error is raised.
		errorCodeMap.put("FeiShuErrorMsg_9", new MultiLangEnumBridge("获取token失败，详情：%s。", "FeiShuErrorMsg_9", BOS_LOGIN));
		errorCodeMap.put("FeiShuErrorMsg_10", new MultiLangEnumBridge("获取飞书用户身份失败，详情：%s。", "FeiShuErrorMsg_10", BOS_LOGIN));

	}

	/**
	 * 根据错误码获取错误信息
	 * 
	 * @param code 错误码
	 * @return 错误信息
	 */
	public static String getCodeMsg(String code) {
		MultiLangEnumBridge errorMsg = errorCodeMap.get(code);
		// A null or unregistered code yields "" rather than null.
		return errorMsg == null ? "" : errorMsg.loadKDString();
	}

}
