/*
 * Template for every login handler. The final handle method marks this handler as current on the
 * shared context, runs doHandle only when isMatch is true, clears it, and appends a status entry
 * to the result's handler log. Subclasses end their work through the response, forward, fail,
 * success and guest helpers, which set the interrupt and success flags on the shared result and
 * record the process type and custom log text.
 */
package kd.bos.login.handler.impl;

import javax.servlet.http.HttpServletRequest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.handler.ILoginHandler;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerLog;
import kd.bos.login.handler.LoginHandlerResult;

/**
 * 登录处理器基类
 */
public abstract class AbstractLoginHandler implements ILoginHandler {

    protected static Log logger = LogFactory.getLog(AbstractLoginHandler.class);

    protected final LoginHandlerContext context;
    protected LoginHandlerResult handlerResult;

    /**
     * One status object per handler instance, filled by the helpers during doHandle and completed
     * with the match flag and class name at the end of handle.
     */
    private LoginHandlerLog.HandlerStatus handlerStatus = new LoginHandlerLog.HandlerStatus();
    public AbstractLoginHandler(LoginHandlerContext context, LoginHandlerResult handlerResult){
        this.context = context;
        this.handlerResult = handlerResult;
    }

    /**
     * 登录处理逻辑，匹配时执行并记录处理状态
     * @throws Exception
     */
    public final void handle() throws Exception {
        // If isMatch or doHandle throws, clearLoginHandler and the status recording below are
        // skipped.
        context.changeLoginHandler(this);
        boolean match = isMatch();
        if(match) {
            doHandle();
        }
        context.clearLoginHandler();
        handlerStatus.setMatch(match);
        handlerStatus.setHandlerName(this.getClass().getSimpleName());
        handlerResult.getHandlerLog().addHandlers(handlerStatus);
    }

    protected abstract void doHandle() throws Exception;

    public boolean isInterrupt() {
        return handlerResult.isInterrupt();
    }
    protected boolean validClientSession() {
        return handlerResult.validClientSession();
    }

    protected String getClientSession() {
        return handlerResult.getClientSession();
    }

    public LoginHandlerLog.HandlerStatus getHandlerStatus() {
        return handlerStatus;
    }

    /**
     * 直接响应用户无需其他逻辑
     * @param customLog
     */
    protected void doResponse(String ... customLog) {
        // Sets interrupt so the chain stops; the response itself is expected to have been written
        // by the caller.
        handlerResult.setInterrupt(true);
        handlerStatus.setProcessType(LoginHandlerLog.ProcessEnum.RESPONSE);
        handlerStatus.setCustomLog(buildCustomLog(customLog));
    }

    /**
     * 转发处理
     * @param customLog
     * @throws Exception
     */
    protected void doForward(String ... customLog) throws Exception {
        doForward(null, customLog);
    }
    protected void doForward(HttpServletRequest requestWrapper, String ... customLog) throws Exception {
        // Passes the request on through the context, where a null request is handled by the
        // context; interrupt is set only after the forward returns normally.
        context.doFilter(requestWrapper);
        handlerResult.setInterrupt(true);
        handlerStatus.setProcessType(LoginHandlerLog.ProcessEnum.FORWARD);
        handlerStatus.setCustomLog(buildCustomLog(customLog));
    }

    /**
     * 登录失败处理
     * @param customLog
     */
    protected void doFail(String ... customLog) {
        // Failure counts a client-session failure but does not set interrupt, so later handlers in
        // the chain can still run.
        handlerResult.addClientSessionFails();
        handlerStatus.setProcessType(LoginHandlerLog.ProcessEnum.FAIL);
        handlerStatus.setCustomLog(buildCustomLog(customLog));
    }

    /**
     * 登录成功添加用户上下文
     * @param sessionId
     * @throws Exception
     */
    protected void doSuccess(String sessionId) throws Exception {
        // Marks the login as complete before switching the session id, since the request context
        // is then built for that session; the false argument selects the non-guest variant that
        // the standard-context guest path calls with true.
        handlerResult.setInterrupt(true);
        handlerResult.setSuccess(true);
        handlerResult.changeSessionId(sessionId);
        handlerResult.createRequestContext(false);
        handlerStatus.setProcessType(LoginHandlerLog.ProcessEnum.SUCCESS);
    }

    protected void doGuestVisit(String sessionId) throws Exception {
        handlerResult.setInterrupt(true);
        handlerResult.setSuccess(true);
        handlerResult.changeSessionId(sessionId);
        handlerResult.createGuestRequestContext();
        handlerStatus.setProcessType(LoginHandlerLog.ProcessEnum.GUEST_VISIT);
    }

    protected void doGuestVisitStandardRC(String sessionId) throws Exception {
        handlerResult.setInterrupt(true);
        handlerResult.setSuccess(true);
        handlerResult.changeSessionId(sessionId);
        handlerResult.createRequestContext(true);
        handlerStatus.setProcessType(LoginHandlerLog.ProcessEnum.GUEST_VISIT_STANDARD_REQUESTCONTEXT);
    }

    /**
     * Joins the parts with "-", so ("token", "expired") becomes "token-expired"; no arguments give
     * an empty string.
     */
    private String buildCustomLog(String[] customLog) {
        if(customLog == null || customLog.length == 0) {
            return "";
        }
        return String.join("-",customLog);
    }


}
