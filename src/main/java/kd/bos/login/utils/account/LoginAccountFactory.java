package kd.bos.login.utils.account;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.session.SessionInfo;

/**
 * 登录账号对象构造方法工厂，通过此方法，可以实例化不同类型的登录账号对象，用于获取与之关联的账号信息。
 */
public class LoginAccountFactory{

    /**
     * 获取默认登录账号对象
     *
     * @return {@link LoginAccount.DefaultAccount}默认登录账号对象
     */
    public static LoginAccount.DefaultAccount createInstanceByDefault(HttpServletRequest request) {
        // An empty tenant means it is resolved later from the request's tenant code.
        return new LoginAccount.DefaultAccount(request, "");
    }

    /**
     * 按指定租户Id 获取默认登录账号对象
     *
     * @return {@link LoginAccount.DefaultAccount}默认登录账号对象
     */
    public static LoginAccount.DefaultAccount createInstanceByDefault(String tenantId) {
        // No request is held, so this instance has only the given tenant id.
        return new LoginAccount.DefaultAccount(null, tenantId);
    }

    /**
     * Lists all accounts of the current environment, with no request or tenant.
     */
    public static LoginAccount.DefaultAccount createInstanceByDefault() {
        return new LoginAccount.DefaultAccount();
    }

    /**
     * 获取基于HttpRequest对象的登录账号对象
     * <p>从HttpRequest对象中试图解析出账号信息</p>
     *
     * @param request 指定HttpServletRequest对象
     * @param tenantId 用户所在的租户Id
     * @return {@link LoginAccount.HttpRequestAccount}账号对象
     */
    public static LoginAccount createInstanceByHttpRequest(HttpServletRequest request, Optional<String> tenantId) {
        // An empty Optional becomes "", and the tenant is then taken from the request.
        return new LoginAccount.HttpRequestAccount(request, tenantId.orElse(""));
    }

    /**
     * isLogin true lets the first client_account_ids header entry serve as the account id when no
     * parameter gives one.
     */
    public static LoginAccount createInstanceByHttpRequest(HttpServletRequest request, Optional<String> tenantId, boolean isLogin) {
        return new LoginAccount.HttpRequestAccount(request, tenantId.orElse(""), isLogin);
    }

    /**
     * 获取基于HttpRequest对象的登录账号对象
     * <p>从HttpRequest对象中试图解析出账号信息，同时尝试从Post数据中获取</p>
     *
     * @param request HttpServletRequest对象
     * @param response HttpServletResponse对象
     * @param checkFunc 是否读取Post数据的判断，缺省时始终读取
     * @return {@link LoginAccount.PostHttpRequestAccount}对象
     */
    public static LoginAccount createInstanceByPostRequest(HttpServletRequest request, HttpServletResponse response, Optional<Supplier<Boolean>> checkFunc) {
        // Without checkFunc the supplier always returns true. The body is then read for every
        // non-multipart POST that lacks an id parameter.
        return new LoginAccount.PostHttpRequestAccount(request, response, checkFunc.orElseGet(() -> () -> true));
    }

    /**
     * 获取基于RequestContext对象的登录账号对象
     * <p>从RequestContext对象中解析出账号信息</p>
     *
     * @param tenantId 用户所在的租户Id
     * @return {@link LoginAccount.RequestContextAccount}账号对象
     */
    public static LoginAccount createInstanceByRequestContext(Optional<String> tenantId) {
        // Account id and fallback tenant id come from the current thread's RequestContext.
        return new LoginAccount.RequestContextAccount(tenantId.orElse(""));
    }

    /**
     * 获取基于SessionInfo对象的登录账号对象
     * <p>从SessionInfo相关信息获取账号信息</p>
     *
     * @param sessionInfo 用户的{@link SessionInfo}对象
     * @param tenantId 用户所在的租户Id
     * @return {@link LoginAccount.SessionAccount}实例
     */
    public static LoginAccount createInstanceBySession(SessionInfo sessionInfo, Optional<String> tenantId) {
        // The session's fields are taken through its map form.
        return new LoginAccount.SessionAccount(sessionInfo, tenantId.orElse(""));
    }

    /**
     * 获取基于SessionInfo对象的登录账号对象
     *
     * @param sessionInfoMap 存放SessionInfo对象的Map对象
     * @param tenantId 用户所在的租户Id
     * @return {@link LoginAccount.SessionAccount}实例
     */
    public static LoginAccount createInstanceBySession(Map<String, String> sessionInfoMap, Optional<String> tenantId) {
        return new LoginAccount.SessionAccount(sessionInfoMap, tenantId.orElse(""));
    }

    /**
     * 获取基于SessionInfo对象的登录账号对象
     * <p>从Session中获取账号信息</p>
     * @param sessionId 服务器Session ID
     * @param tenantId 用户所在的租户Id
     * @return {@link LoginAccount.SessionAccount}实例
     */
    public static LoginAccount createInstanceBySession(String sessionId, Optional<String> tenantId) {
        // The session store is read here, when the instance is created, not on each access.
        return new LoginAccount.SessionAccount(sessionId, tenantId.orElse(""));
    }

    /**
     * 获取一个自定义的登录账号对象
     * @param accountId 指定的用户所在账号Id
     * @return {@link LoginAccount.CustomAccount}账号对象
     */
    public static LoginAccount.CustomAccount createInstanceByCustom(String accountId) {
        return new LoginAccount.CustomAccount(accountId);
    }

    /**
     * 获取一个自定义的登录账号对象
     * @param accountId 指定的用户所在账号Id
     * @param tenantId 用户所在的租户Id
     * @return {@link LoginAccount.CustomAccount}账号对象
     */
    public static LoginAccount.CustomAccount createInstanceByCustom(String accountId, String tenantId) {
        // An empty tenantId cannot be resolved later, because no request is held.
        return new LoginAccount.CustomAccount(accountId, tenantId);
    }

    /**
     * 获取一个自定义的登录账号对象
     * @param accountId 指定的用户所在账号Id
     * @param request HttpServletRequest对象
     * @return {@link LoginAccount.CustomAccount}账号对象
     */
    public static LoginAccount.CustomAccount createInstanceByCustom(String accountId, HttpServletRequest request) {
        // The tenant id is read from the request each time it is needed.
        return new LoginAccount.CustomAccount(accountId, request);
    }

    /**
     * 获取基于eid的登录账号对象
     *
     * @param eid 指定的eid
     * @return {@link LoginAccount.EidAccount}账号对象
     */
    public static LoginAccount.EidAccount createInstanceByEid(String eid) {
        // Only getAccount() is supported. getAccountId() throws.
        return new LoginAccount.EidAccount(eid);
    }
}
