/*
 * Collects the outcome of one pass through the login chain: the interrupt and success flags, the
 * session id that handlers produce, the user data and the execution log. It is built around a
 * LoginHandlerContext, and validClientSession and getClientSession combine that context's token
 * and cookie state with the handlers recorded as having invalidated the client session.
 * changeSessionId and addClientSessionFails rely on the context's current handler being set. The
 * session id is later used to build the request context, and toLog writes the collected log.
 */
package kd.bos.login.handler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.handler.requestcontext.RequestContextManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Description:登陆执行结果 存储Handler轮转过程中状态信息
 */
public final class LoginHandlerResult {

    private static Log logger = LogFactory.getLog(LoginHandlerResult.class);
    /**
     * 一次请求上下文
     */
    private LoginHandlerContext context;

    /**
     * 请求日志
     */
    private LoginHandlerLog handlerLog;

    /**
     * 请求上下文处理
     */
    private RequestContextManager requestContextManager;

    /**
     * session 变更
     */
    private String sessionId;

    /**
     * 是否中断主流程
     */
    private boolean interrupt;

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 开发自定义参数
     */
    private Map<String, String> devCustomParams;

    /**
     * loginid
     */
    @Deprecated
    private String loginUserId;
    /** 存放tenantId和userId */
    private Map<String, String> loginUser = new HashMap<>(4);
    /** 存放redirectParams */
    private String redirectParams;

    /**
     * Returns the live map, so callers can change its contents; setLoginUser replaces the whole
     * map.
     */
    public Map<String, String> getLoginUser() {
        return loginUser;
    }
    public void setLoginUser(Map<String, String> loginUser) {
        this.loginUser = loginUser;
    }

    /** 记录使客户端Session失效的Handler */
    private final List<ILoginHandler> clientSessionFails = new LinkedList<>();

    /**
     * 初始化一个结果上下文
     *
     * @param context
     */
    public LoginHandlerResult(LoginHandlerContext context) {
        this.context = context;
        this.handlerLog = new LoginHandlerLog();
        this.requestContextManager = new RequestContextManager(context);
        // Each result gets its own log, request-context manager and custom-parameter map, all
        // bound to the given context.
        this.devCustomParams = new HashMap<>(8);
    }

    /**
     * 设置客户端session 失效 一旦变更 不可恢复
     */
    public final void addClientSessionFails() {
        // Records the handler currently set on the context. Entries are never removed, so after a
        // single call validClientSession stays false for the rest of the request.
        clientSessionFails.add(context.getLoginHandler());
    }

    /**
     * 验证accessToken 或Cookie
     *
     * @return
     */
    public final boolean validClientSession() {
        // A non-blank token decides alone: when a token is present, a valid cookie cannot make the
        // session valid.
        if (StringUtils.isNotBlank(this.context.getAccessToken())) {
            return context.validAccessToken() && clientSessionFails.isEmpty();
        } else {
            return context.validCookie() && clientSessionFails.isEmpty();
        }
    }

    /**
     * 可用的Session
     *
     * @return
     */
    public final String getClientSession() {
        if (!this.validClientSession()) {
            // Returns an empty string rather than null when there is no valid client session.
            return StringUtils.EMPTY;
        }
        // Returns the token when it is valid and the cookie otherwise. Example: blank token, valid
        // cookie and no recorded failures gives the cookie value.
        if (context.validAccessToken()) {
            return context.getAccessToken();
        }
        return context.getCookie();
    }

    /**
     * 创建请求上下文
     *
     * @param isGuest
     */
    public void createRequestContext(boolean isGuest) throws Exception {
        // Uses the session id last set through changeSessionId, which stays null if no handler
        // ever set one.
        this.requestContextManager.createRequestContext(sessionId, isGuest);
    }

    /**
     * 创建来宾请求上下文
     *
     * @throws Exception
     */
    public void createGuestRequestContext() throws Exception {
        this.requestContextManager.createGuestRequestContext(sessionId);
    }

    /**
     * 获取日志
     *
     * @return
     */
    public LoginHandlerLog getHandlerLog() {
        return this.handlerLog;
    }

    /**
     * 记录日志信息
     */
    public void toLog() {
        this.handlerLog.setAccessToken(context.getAccessToken());
        this.handlerLog.setCookie(context.getCookie());
        this.handlerLog.setPath(context.getRequestURI());
        // Sets the path, cookie and token on the log just before writing it at info level.
        logger.info("NewLoginFilter-Message: " + this.handlerLog.toString());
    }

    /**
     * 设置是否中断
     *
     * @param interrupt
     */
    public void setInterrupt(boolean interrupt) {
        // The interrupt flag is read back through isInterrupt; LoginHandlerChain.handle stops
        // running handlers once a handler reports an interrupt.
        this.interrupt = interrupt;
    }

    /**
     * 是否中断 后续过滤器不再执行
     *
     * @return
     */
    public boolean isInterrupt() {
        return interrupt;
    }

    /**
     * 修改当前sessionId 并记录到日志
     *
     * @param sessionId
     */
    public void changeSessionId(String sessionId) {
        // A blank id is ignored, so the session id can be replaced but never cleared.
        if (StringUtils.isNotBlank(sessionId)) {
            /** 记录到日志 */
            this.handlerLog.setLastSession(sessionId);
            // Calls getClass on the context's current handler, so changeLoginHandler must have
            // been called first, or a NullPointerException is thrown.
            this.handlerLog.setHandlerName4lastSession(context.getLoginHandler().getClass().getSimpleName());
            this.sessionId = sessionId;
        }
    }

    /**
     * 获取sessionId
     *
     * @return
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * 是否成功
     *
     * @return
     */
    public boolean isSuccess() {
        return this.success;
    }

    /**
     * 设置是否成功
     *
     * @param success
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 获取登陆用户id
     * @return
     */
    @Deprecated
    public String getLoginUserId() {
        return this.loginUserId;
    }

    /**
     * 赋值登陆用户id
     * @param loginUserId
     */
    @Deprecated
    public void setLoginUserId(String loginUserId) {
        this.loginUserId = loginUserId;
    }

    public String getRedirectParams() {
        return redirectParams;
    }

    public void setRedirectParams(String redirectParams) {
        this.redirectParams = redirectParams;
    }
}
