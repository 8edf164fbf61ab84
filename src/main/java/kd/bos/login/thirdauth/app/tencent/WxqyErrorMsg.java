/*
 * Maps WeCom error codes to localized messages through a static registry. The registry is filled
 * once in the static initializer, with each code wrapped in a MultiLangEnumBridge. getCodeMsg
 * looks the code up and loads the text on each call; callers format the %s templates themselves.
 */
package kd.bos.login.thirdauth.app.tencent;

import java.util.HashMap;
import java.util.Map;

import kd.bos.login.emun.MultiLangEnumBridge;

/**
 * Maps WeCom error codes to localized messages in the bos-login resource group.
 */
public class WxqyErrorMsg {

    private static final String BOS_LOGIN = "bos-login";
    /**
     * The map is written only while the class initializes and is read afterwards, so getCodeMsg
     * never changes it.
     */
    private static Map<String, MultiLangEnumBridge> errorCodeMap = new HashMap<>();

    static {
        put("WxqyErrorMsg_1", "企业ID为空，请检查配置。");
        put("WxqyErrorMsg_2", "应用秘钥为空，请检查配置。");
        put("WxqyErrorMsg_4", "应用免登URL缺少agentid参数，请前往企业微信管理后台修改应用首页地址。");
        put("WxqyErrorMsg_5", "获取token为空。");
        put("WxqyErrorMsg_7", "获取企业微信用户信息为空。");
        put("WxqyErrorMsg_8", "企业微信用户未关联系统用户，请先用账号密码登录一次完成关联。");
        put("WxqyErrorMsg_9", "获取用户手机或邮箱信息失败，请检查企业微信通讯录是否绑定手机号或邮箱，且是否开通获取接口权限。");
        put("WxqyErrorMsg_10", "获取token连接超时，请检查网络。");
        put("WxqyErrorMsg_11", "获取token失败，请检查网络及企业微信服务地址配置。");
        // %s 由抛出异常时传入的参数（接口原始返回）填充，getCodeMsg 返回模板原文。
        put("WxqyErrorMsg_12", "获取token失败，详情：%s。");
        put("WxqyErrorMsg_13", "获取企业微信用户信息连接超时，请检查网络。");
        put("WxqyErrorMsg_14", "企业ID不合法，请检查配置，详情：%s。");
        put("WxqyErrorMsg_15", "应用秘钥错误或token已失效，请检查配置，详情：%s。");
        put("WxqyErrorMsg_16", "获取企业微信用户ID失败，详情：%s。");
        put("WxqyErrorMsg_17", "服务器IP不在企业微信应用的可信IP列表中，详情：%s。");
        put("WxqyErrorMsg_18", "获取企业微信用户票据失败，详情：%s。");
        put("WxqyErrorMsg_19", "获取企业微信用户详细信息连接超时，请检查网络。");
        put("WxqyErrorMsg_20", "获取企业微信用户详细信息失败，详情：%s。");
        put("WxqyErrorMsg_21", "未找到企业微信应用配置，请检查企业ID和应用ID。");
        put("WxqyErrorMsg_22", "企业微信应用已禁用，请启用后重试。");
    }

    /**
     * The code doubles as the resource id. A repeated code would replace the earlier entry in the
     * map.
     */
    private static void put(String code, String text) {
        errorCodeMap.put(code, new MultiLangEnumBridge(text, code, BOS_LOGIN));
    }

    /**
     * 根据错误码获取错误信息，未知错误码返回空串（调用方据此判断错误码是否已登记）
     * @param code 错误码
     * @return 错误信息
     */
    public static String getCodeMsg(String code) {
        MultiLangEnumBridge errorMsg = errorCodeMap.get(code);
        // Both an unregistered code and null give "". For example, "WxqyErrorMsg_3" is not
        // registered and returns "".
        return errorMsg == null ? "" : errorMsg.loadKDString();
    }
}
