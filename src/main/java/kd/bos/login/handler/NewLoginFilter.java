/*
 * Runs the login handling for an incoming request. It binds an operation context with app id "sys"
 * to the thread, wraps the request through RequestWrapperAnalysis, and loads the filter chain,
 * request, response and result into the shared handler context before running the handler chain. A
 * KDException whose code is the web-exception code produces an HTML error page, and any other
 * KDException produces a JSON login response that carries its numeric code. Any other Throwable
 * becomes a generic system-error JSON response. The handler result is logged in the finally block.
 */
package kd.bos.login.handler;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.filter.LoginFilter;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.LoginUtils;

/**
 * kd登录入口
 * 所有请求为入口
 */
public class NewLoginFilter {

    /**
     * The logger is registered under LoginFilter's class, so these messages appear under that
     * category rather than this class.
     */
    private static Log logger = LogFactory.getLog(LoginFilter.class);
    /**
     * The context, result and chain are held per filter instance and reused for every doFilter
     * call.
     */
    private LoginHandlerContext handlerContext;
    private LoginHandlerResult handlerResult;
    private LoginHandlerChain handlerChain;
    private static final String APP_SYS = "sys";

    /**
     * 使用默认的上下文、结果和处理链初始化
     */
    public NewLoginFilter(){
        this(null,null,null);
    }

    /**
     * 初始化登录处理对象，参数为空时使用默认实例
     * @param handlerContext kd登录处理器上下文类（所有运行类的传递信息）
     * @param handlerResult kd登录处理结果
     * @param handlerChain kd登录处理链
     */
    public NewLoginFilter(LoginHandlerContext handlerContext,LoginHandlerResult handlerResult,LoginHandlerChain handlerChain){
        // Defaults are built in dependency order: the result wraps the chosen context, and the
        // chain is created from both, so all three share one context.
        this.handlerContext = handlerContext != null ? handlerContext : new LoginHandlerContext();
        this.handlerResult = handlerResult != null ? handlerResult : new LoginHandlerResult(this.handlerContext);
        this.handlerChain = handlerChain != null ? handlerChain : LoginHandlerChain.getInstance(this.handlerContext, this.handlerResult);
    }

    /**
     * kd登录全局入口
     * @param servletRequestOld 入参
     * @param servletResponse 出参
     * @param filterChain 过滤链
     * @throws IOException
     */
    public void doFilter(ServletRequest servletRequestOld, ServletResponse servletResponse, FilterChain filterChain) throws IOException {
        doFilterThrow(servletRequestOld, servletResponse, filterChain);
    }

    /**
     * 执行登录处理链，异常时写回错误响应
     * @param servletRequestOld
     * @param servletResponse
     * @param filterChain
     * @throws IOException
     */
    private void doFilterThrow(ServletRequest servletRequestOld, ServletResponse servletResponse, FilterChain filterChain) throws IOException {
        try {
            // The context is bound before the request is wrapped, so the wrapping and the whole
            // handler chain run under app id "sys".
            OperationContext oc = new OperationContext();
            oc.setAppId(APP_SYS);
            OperationContext.set(oc);

            // 获取包装后的登录处理请求
            HttpServletRequest requestWrapper = RequestWrapperAnalysis.getRequestWrapper(servletRequestOld);
            //返回登录处理返回结果
            HttpServletResponse responseWrapper = (HttpServletResponse) servletResponse;
            //初始化处理上下文
            handlerContext.init(filterChain, requestWrapper, responseWrapper, handlerResult);
            //执行处理链
            handlerChain.handle();
        } catch (KDException ex) {
            // Business login errors are expected, so they are logged at info level and turned into
            // a response instead of being rethrown.
            logger.info(ex.getMessage());
            ErrorCode code = ex.getErrorCode();
            // The web-exception code means the caller expects a page, so the message is rendered
            // as HTML; every other code is sent as JSON with the code as a string.
            if (Constants.KD_WEB_EXCEPTION.equals(code)) {
                String resp = LoginUtils.getErrorPageString(ex.getMessage());
                ActionUtil.writeResponseResult(servletResponse, resp);
            } else {
                String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
                ActionUtil.writeResponseJson(servletResponse, resp);
            }
        } catch (Throwable e) {
            // Any other failure is wrapped as a loginBizException whose localized text carries the
            // original message, so the client still gets a structured JSON error.
            logger.warn(e);
            KDException kdException = new KDException(LoginErrorCode.loginBizException, new Object[]{ResManager.loadKDString("系统错误，请联系系统管理员。%s", "LoginAction_50", "bos-login", new Object[]{e.getMessage()})});
            String resp = LoginUtils.getLoginResponse(String.valueOf(kdException.getErrorCode().getCode()), kdException.getMessage());
            // The response may already be committed or closed at this point, so a write failure is
            // swallowed; the original error was already logged.
            try {
                ActionUtil.writeResponseJson(servletResponse, resp);
            } catch (Exception e2) {
                // 写回响应失败时忽略，原异常已记录日志
            }
        }finally {
            // Runs on success and on both error paths, so the handler trace is written for every
            // request.
            if(null != handlerResult) {
                handlerResult.toLog();
            }
        }
    }
}
