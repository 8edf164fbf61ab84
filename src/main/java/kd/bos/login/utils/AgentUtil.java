/*
 * Classifies a request's client by lower-casing its User-Agent and searching it for keyword
 * substrings: phone markers first, then tablet markers. The result is MOBILE or WEB, plus a log
 * label that combines the type with the raw header. A null request or a missing header becomes an
 * empty agent, which matches nothing and so counts as WEB.
 */
package kd.bos.login.utils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import kd.bos.login.LoginClientEnum;

/**
 * 根据 User-Agent 判断客户端类型
 */
public class AgentUtil {

    private static final String[] PHONE_AGENTS = {"iphone", "ipod", "windows phone", "blackberry", "harmonyos",
        "micromessenger", "dingtalk", "qing/", "cloudhub", "lark", "wxwork"};

    private static final String[] TABLET_AGENTS = {"ipad", "android", "tablet", "playbook", "silk/"};

    private static String getAgent(HttpServletRequest request) {
        String agent = request == null ? null : request.getHeader("User-Agent");
        return agent == null ? "" : agent.toLowerCase(Locale.ENGLISH);
    }

    /**
     * 手机（含 Android 手机、各移动办公客户端）
     */
    public static boolean getLoginIsByPhone(HttpServletRequest request) {
        String agent = getAgent(request);
        // A generic mobile marker counts as a phone unless the agent also names an iPad. An iPad
        // agent that says Mobile therefore falls through to the tablet list in isMobile.
        if (agent.contains("mobile") && !agent.contains("ipad")) {
            return true;
        }
        for (String key : PHONE_AGENTS) {
            if (agent.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 移动端：手机或平板
     */
    public static boolean isMobile(HttpServletRequest request) {
        if (getLoginIsByPhone(request)) {
            return true;
        }
        String agent = getAgent(request);
        for (String key : TABLET_AGENTS) {
            if (agent.contains(key)) {
                return true;
            }
        }
        return false;
    }

    public static LoginClientEnum getLoginClientEnumType(HttpServletRequest request) {
        return isMobile(request) ? LoginClientEnum.MOBILE : LoginClientEnum.WEB;
    }

    /**
     * 日志用的客户端描述：客户端类型及 User-Agent
     */
    public static String getClienyId(HttpServletRequest request) {
        String agent = request == null ? null : request.getHeader("User-Agent");
        // The raw header is used here, not the lower-cased one, so logs keep its original case.
        return getLoginClientEnumType(request).getDesc() + "(" + (agent == null ? "" : agent) + ")";
    }
}
