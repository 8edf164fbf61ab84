/*
 * Records one request's trip through the login chain, for logging: the path, the cookie and token,
 * the last session produced and which handler produced it, and one HandlerStatus per handler in
 * the order they were added. ProcessEnum lists the outcomes a status can hold, each with a numeric
 * code and localized text. toString produces the single line that LoginHandlerResult.toLog writes.
 */
package kd.bos.login.handler;

import java.util.LinkedList;
import java.util.List;

import kd.bos.login.emun.MultiLangEnmu;
import kd.bos.login.handler.impl.common.RequestContextHandler;

/**
 * @description：登陆过滤器日志
 */
public class LoginHandlerLog {

    /**
     * 路径
     */
    private String path;

    /**
     * sessionID
     */
    private String cookie;

    /**
     * access_token
     */
    private String accessToken;

    /**
     * 已生效的session
     */
    private String lastSession;

    /**
     * 最后一次生成session的handler名称
     */
    private String handlerName4lastSession;

    /**
     * 各过滤器执行状态
     */
    private List<HandlerStatus> handlerStatuses;

    /**
     * @description：过滤器状态
     */
    public static class HandlerStatus {
        /**
         * handler 名称(简写)
         */
        protected String handlerName;

        /**
         * 是否命中
         */
        protected boolean match;

        /**
         * 状态枚举
         */
        protected ProcessEnum processType = ProcessEnum.NONE;

        /**
         * 自定义日志
         */
        protected String customLog;

        /**
         * toHandlers compares this value with RequestContextHandler's simple class name, so it
         * must be a simple class name for that handler to be excluded from the output.
         */
        public void setHandlerName(String handlerName) {
            this.handlerName = handlerName;
        }

        public void setMatch(boolean match) {
            this.match = match;
        }

        public ProcessEnum getProcessType() {
            return processType;
        }

        public void setProcessType(ProcessEnum processType) {
            this.processType = processType;
        }

        public void setCustomLog(String customLog) {
            this.customLog = customLog;
        }

        @Override
        public String toString() {
            // The format is HandlerStatus{handlerName='X', match=true, processType=SUCCESS,
            // customLog=...}; processType prints the enum constant name, not the localized text.
            return "HandlerStatus{" +
                    "handlerName='" + handlerName + '\'' +
                    ", match=" + match +
                    ", processType=" + processType +
                    ", customLog=" + customLog +
                    '}';
        }
    }

    /**
     * @description：处理类 枚举
     */
    public enum ProcessEnum {
        /**
         * 不处理
         */
        NONE(1, new MultiLangEnmu("不处理", "ProcessEnum_0", LoginHandlerContants.BOS_LOGIN)),
        /**
         * 转发
         */
        FORWARD(2, new MultiLangEnmu("转发", "ProcessEnum_1", LoginHandlerContants.BOS_LOGIN)),
        /**
         * 响应
         */
        RESPONSE(3, new MultiLangEnmu("响应", "ProcessEnum_2", LoginHandlerContants.BOS_LOGIN)),
        /**
         * 成功
         */
        SUCCESS(4, new MultiLangEnmu("成功", "ProcessEnum_3", LoginHandlerContants.BOS_LOGIN)),
        /**
         * 失败
         */
        FAIL(5, new MultiLangEnmu("失败", "ProcessEnum_4", LoginHandlerContants.BOS_LOGIN)),
        /**
         * GUEST用户
         */
        GUEST_VISIT(6, new MultiLangEnmu("GUEST访问", "ProcessEnum_5", LoginHandlerContants.BOS_LOGIN)),
        /**
         * GUEST用户-请求上下文构造
         */
        GUEST_VISIT_STANDARD_REQUESTCONTEXT(7, new MultiLangEnmu("GUEST访问-构建标准上下文", "ProcessEnum_6", LoginHandlerContants.BOS_LOGIN));

        /**
         * 状态
         */
        private int type;
        /**
         * 描述
         */
        private MultiLangEnmu desc;

        ProcessEnum(int type, MultiLangEnmu desc) {
            this.type = type;
            this.desc = desc;
        }

        /**
         * Returns the fixed numeric code of the constant: 1 for NONE through 7 for
         * GUEST_VISIT_STANDARD_REQUESTCONTEXT.
         */
        public int getType() {
            return type;
        }

        /**
         * Loads the localized text from the bos-login resource group each time it is called.
         */
        public String getDesc() {
            return this.desc.loadKDString();
        }
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setLastSession(String lastSession) {
        this.lastSession = lastSession;
    }

    public void setHandlerName4lastSession(String handlerName4lastSession) {
        this.handlerName4lastSession = handlerName4lastSession;
    }

    /**
     * 初始化handlerStatuses
     */
    public LoginHandlerLog() {
        handlerStatuses = new LinkedList<>();
    }

    /**
     * 添加当前状态
     *
     * @param handlerStatus
     */
    public void addHandlers(HandlerStatus handlerStatus) {
        // Statuses are kept in the order they are added, which is the order the output prints
        // them.
        handlerStatuses.add(handlerStatus);
    }

    @Override
    public String toString() {
        // The output holds only the path, the name of the handler that last set the session, and
        // the filtered statuses.
        return "LoginHandlerLog{" +
                "path='" + path + '\'' +
                ", handlerName4lastSession='" + handlerName4lastSession + '\'' +
                ", handlers=" + toHandlers() +
                '}';
    }

    /**
     * 组装每个过滤执行状态
     *
     * @return
     */
    private String toHandlers() {
        StringBuilder stringBuilder = new StringBuilder();
        for (HandlerStatus handler : handlerStatuses) {
            // Keeps only statuses that matched and skips RequestContextHandler. Example: A
            // matched, RequestContextHandler matched, B not matched gives
            // "{HandlerStatus{handlerName='A',...};}".
            if (handler.match && !RequestContextHandler.class.getSimpleName().equals(handler.handlerName))
                stringBuilder.append(handler.toString()).append(';');
        }
        // When no status qualifies, the result is "{}".
        return "{" + stringBuilder.toString() + "}";
    }

}
