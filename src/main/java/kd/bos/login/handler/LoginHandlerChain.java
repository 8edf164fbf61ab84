/*
 * Builds and runs the ordered list of login handlers for one request. getInstance creates a chain
 * and fills it in four stages (forward, verify, auth, end), and every handler gets the same
 * context and result objects, so all of them read and update one shared request state. handle runs
 * the handlers in insertion order and stops after the first one that reports an interrupt, so a
 * handler added earlier can keep every later one from running. searchHandler finds a registered
 * handler by its exact class.
 */
package kd.bos.login.handler;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.login.handler.impl.auth.CloudDeveloperAuthHandler;
import kd.bos.login.handler.impl.auth.DownloadFileHandler;
import kd.bos.login.handler.impl.auth.GuestAuth4APIHandler;
import kd.bos.login.handler.impl.auth.GuestAuth4WSDLHandler;
import kd.bos.login.handler.impl.auth.GuestAuth4WebserviceHandler;
import kd.bos.login.handler.impl.auth.GuestAuthKeepAliveHandler;
import kd.bos.login.handler.impl.auth.NewApiAuthHandler;
import kd.bos.login.handler.impl.auth.SMSKeepAliveHandler;
import kd.bos.login.handler.impl.auth.SSOAuthHandler;
import kd.bos.login.handler.impl.auth.ThirdAppAuthHandler;
import kd.bos.login.handler.impl.auth.WebofficeKeepAliveHandler;
import kd.bos.login.handler.impl.common.CodelessShareResourceHandler;
import kd.bos.login.handler.impl.common.CodelessShareSessionHandler;
import kd.bos.login.handler.impl.common.LoginOutResourceHandler;
import kd.bos.login.handler.impl.common.LoginPageResourceHandler;
import kd.bos.login.handler.impl.common.MCLoginHandler;
import kd.bos.login.handler.impl.common.RequestContextHandler;
import kd.bos.login.handler.impl.common.StaticResourceHandler;
import kd.bos.login.handler.impl.common.WPSWriteListResourceHandler;
import kd.bos.login.handler.impl.common.WhiteListResourceHandler;
import kd.bos.login.handler.impl.verify.AILoginHandler;
import kd.bos.login.handler.impl.verify.APIMediaHandler;
import kd.bos.login.handler.impl.verify.APIVerifyHandler;
import kd.bos.login.handler.impl.verify.AccountSessionVerifyHandler;
import kd.bos.login.handler.impl.verify.GuestSessionVerifyHandler;
import kd.bos.login.handler.impl.verify.GuestVerify4APIResourceHandler;
import kd.bos.login.handler.impl.verify.GuestVerify4FormResourceHandler;
import kd.bos.login.handler.impl.verify.KingScriptVerifyHandler;
import kd.bos.login.handler.impl.verify.LoginValidHandler;
import kd.bos.login.handler.impl.verify.NewApiVerifyHandler;
import kd.bos.login.handler.impl.verify.NewPortalHandler;
import kd.bos.login.handler.impl.verify.SSOVerifyHandler;
import kd.bos.login.handler.impl.verify.ThirdAppVerifyHandler;
import kd.bos.login.handler.impl.verify.WebserviceHandler;
import kd.bos.login.handler.impl.verify.YZJShareHandler;

/**
 * @description：登陆过滤器责任链
 */
public class LoginHandlerChain {

    /**
     * Handlers in the order they were added; that order is the order in which handle runs them.
     */
    private List<ILoginHandler> handlers;

    /**
     * 初始化处理程序列表
     */
    public LoginHandlerChain() {
        // A new chain starts empty; getInstance is the place that fills it.
        this.handlers = new LinkedList<>();
    }

    /**
     * 加入 处理
     *
     * @param handler
     */
    public void addHandler(ILoginHandler handler) {
        // Appends to the end, so the order of addHandler calls is the order of execution; adding
        // the same handler twice makes it run twice.
        this.handlers.add(handler);
    }

    /**
     * 登陆责任过滤执行
     *
     * @throws Exception
     */
    public void handle() throws Exception {
        // Each handler runs its own handle first and is asked about interruption only afterwards,
        // so the handler that stops the chain still completes its own work.
        for (ILoginHandler handler : handlers) {
            handler.handle();
            // After an interrupt, none of the remaining handlers run, including LoginValidHandler
            // at the end of the chain.
            if (handler.isInterrupt()) {
                break;
            }
        }
    }

    /**
     * 查询处理
     *
     * @param handlerClass
     * @param <T>
     * @return
     */
    public <T extends AbstractLoginHandler> Optional<AbstractLoginHandler> searchHandler(Class<T> handlerClass) {
        // Returns the first handler whose runtime class is exactly the given class; an instance of
        // a subclass does not match.
        for (ILoginHandler handler : this.handlers) {
            if ((Object) handler.getClass() == handlerClass) {
                // The cast cannot fail, because the class was just checked to equal handlerClass,
                // which extends AbstractLoginHandler.
                return Optional.of((AbstractLoginHandler) handler);
            }
        }
        // Empty when no handler of that exact class was added, for example when searching a chain
        // built by hand with addHandler.
        return Optional.empty();
    }

    /**
     * 获取登陆责任过滤链 按照一定顺序组装
     *
     * @param context
     */
    public static LoginHandlerChain getInstance(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        // The stages are appended in this fixed sequence, so every forward handler comes before
        // every verify handler, and so on, with LoginValidHandler always last.
        LoginHandlerChain chain = new LoginHandlerChain();
        /** 转发 */
        buildChain4Forward(context, handlerResult, chain);
        /** 校验 */
        buildChain4Verify(context, handlerResult, chain);
        /** 认证 */
        buildChain4Auth(context, handlerResult, chain);
        /** 收尾 */
        buildChain4End(context, handlerResult, chain);
        return chain;
    }

    /**
     * 登陆责任转发链构筑
     *
     * @param context
     * @param handlerResult
     * @param chain
     */
    private static void buildChain4Forward(LoginHandlerContext context, LoginHandlerResult handlerResult, LoginHandlerChain chain) {
        /** 静态资源转发 */
        chain.addHandler(new StaticResourceHandler(context, handlerResult));
        /** MC登录 */
        chain.addHandler(new MCLoginHandler(context, handlerResult));
        /** 构建请求上下文 */
        chain.addHandler(new RequestContextHandler(context, handlerResult));
        /** 注销请求 */
        chain.addHandler(new LoginOutResourceHandler(context, handlerResult));
        /** 白名单资源 */
        chain.addHandler(new WhiteListResourceHandler(context, handlerResult));
        /**
         * WPS白名单资源转发
         */
        chain.addHandler(new WPSWriteListResourceHandler(context, handlerResult));
        /** 映射登陆页面 */
        chain.addHandler(new LoginPageResourceHandler(context, handlerResult));
        /** Codeless 分享资源 */
        chain.addHandler(new CodelessShareResourceHandler(context, handlerResult));

        /** Codeless 分享会话 */
        chain.addHandler(new CodelessShareSessionHandler(context, handlerResult));

        /**新版本API网关*/
        chain.addHandler(new NewApiAuthHandler(context, handlerResult));

        // This verify handler is placed in the forward stage, directly after NewApiAuthHandler, so
        // it runs before any handler in the verify stage.
        chain.addHandler(new NewApiVerifyHandler(context, handlerResult));

        /** 账户中心登录信息拦截 */
        chain.addHandler(new AccountSessionVerifyHandler(context, handlerResult));

    }

    /**
     * 登陆责任校验链构筑
     *
     * @param context
     * @param handlerResult
     * @param chain
     */
    private static void buildChain4Verify(LoginHandlerContext context, LoginHandlerResult handlerResult, LoginHandlerChain chain) {
        /** 第三方APP校验 */
        chain.addHandler(new ThirdAppVerifyHandler(context, handlerResult));
        /** SSO登录 */
        chain.addHandler(new SSOVerifyHandler(context, handlerResult));
        /** API端来宾访问放开 */
        chain.addHandler(new GuestVerify4APIResourceHandler(context, handlerResult));
        /** 表单端来宾访问放开 */
        chain.addHandler(new GuestVerify4FormResourceHandler(context, handlerResult));
        /** 来宾会话校验 */
        chain.addHandler(new GuestSessionVerifyHandler(context, handlerResult));
        /** API文件参数处理 */
        chain.addHandler(new APIMediaHandler(context, handlerResult));
        /** API校验 */
        chain.addHandler(new APIVerifyHandler(context, handlerResult));
        /**
         * WebService 请求
         */
        chain.addHandler(new WebserviceHandler(context, handlerResult));
        /** 云之家分享 */
        chain.addHandler(new YZJShareHandler(context, handlerResult));
        /**
         * AI登录
         */
        chain.addHandler(new AILoginHandler(context, handlerResult));
        /** 移动新门户 */
        chain.addHandler(new NewPortalHandler(context, handlerResult));

        /** KingScript 校验 */
        chain.addHandler(new KingScriptVerifyHandler(context, handlerResult));

    }

    /**
     * 登陆责任主要认证链构筑
     *
     * @param context
     * @param handlerResult
     * @param chain
     */
    private static void buildChain4Auth(LoginHandlerContext context, LoginHandlerResult handlerResult, LoginHandlerChain chain) {
        /** 第三方APP认证*/
        chain.addHandler(new ThirdAppAuthHandler(context, handlerResult));
        /**
         * 下载插件
         */
        chain.addHandler(new DownloadFileHandler(context, handlerResult));
        /** 短信保活 */
        chain.addHandler(new SMSKeepAliveHandler(context, handlerResult));
        /** WPS保活 */
        chain.addHandler(new WebofficeKeepAliveHandler(context, handlerResult));

        // The SSO auth handler runs late in the auth stage, after SSOVerifyHandler in the verify
        // stage has already had its turn.
        chain.addHandler(new SSOAuthHandler(context, handlerResult));

        /** 来宾保活 配合 GuestSessionVerifyHandler 使用 */
        chain.addHandler(new GuestAuthKeepAliveHandler(context, handlerResult));
        /** 来宾访问 WSDL */
        chain.addHandler(new GuestAuth4WSDLHandler(context, handlerResult));
        /** 来宾访问 API */
        chain.addHandler(new GuestAuth4APIHandler(context, handlerResult));
        /** 来宾访问 web-service 的 url */
        chain.addHandler(new GuestAuth4WebserviceHandler(context, handlerResult));
        /** 云开发者认证 */
        chain.addHandler(new CloudDeveloperAuthHandler(context, handlerResult));
    }

    /**
     * 登陆责任主要尾部
     *
     * @param context
     * @param handlerResult
     * @param chain
     */
    private static void buildChain4End(LoginHandlerContext context, LoginHandlerResult handlerResult, LoginHandlerChain chain) {
        // The end stage holds only this handler, so it is reached only when no earlier handler
        // interrupted the chain.
        chain.addHandler(new LoginValidHandler(context, handlerResult));
    }

}
