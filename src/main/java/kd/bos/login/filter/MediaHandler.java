/*
 * Runs the login filter's request handlers in a fixed order and sets up the request context for
 * the one that claims the request. Built-in handlers are registered in a static block.
 * executeHandler runs them through getFilterResult, which stops at the first handler reporting
 * handled. Only when none claims the request does it load tenant-specific handler beans, named in
 * a JVM system property, and run them through the same loop. A claimed request either gets a
 * SessionInfo built in createRequestContext before the chain continues, or has the chain continued
 * directly, or is left to the response its handler wrote.
 */
package kd.bos.login.filter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.login.filter.impl.APIHandlerFilter;
import kd.bos.login.filter.impl.ApiCommonAuthFilter;
import kd.bos.login.filter.impl.BasicAuthFilter;
import kd.bos.login.filter.impl.JWTFilter;
import kd.bos.login.filter.impl.NewPortalFilter;
import kd.bos.login.filter.impl.ShareFilter;
import kd.bos.login.filter.impl.UpgradeFilter;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.session.SessionInfo;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

/* 类说明：处理filter中拦截请求。
 * <br>依次调用已注册的处理器，未处理时再调用租户级扩展的处理器。
 */
public class MediaHandler {

    // 已注册的处理器集合
    private static ArrayList<HandleFilter> handlerList = new ArrayList<HandleFilter>();

    static {
        // Registration order is priority order: getFilterResult stops at the first handler whose
        // result reports handled. So APIHandlerFilter is consulted before JWTFilter, and
        // reordering these lines changes which handler wins a request that several could claim.
        register(new APIHandlerFilter());
        register(new JWTFilter());
        register(new ShareFilter());
        register(new NewPortalFilter());
        register(new UpgradeFilter());
        register(new BasicAuthFilter());
        register(new ApiCommonAuthFilter());
    }

    /**
     * 方法描述 ： 注册处理器，忽略null。
     * 
     * @param handleFilter
     *            处理器
     */
    public static void register(HandleFilter handleFilter) {
        // Null handlers are dropped here, so the loop in getFilterResult can call doFilter on
        // every entry without its own null check.
        if (handleFilter != null) {
            handlerList.add(handleFilter);
        }
    }

    /**
     * 方法描述 ： 执行处理器，返回请求是否已被处理。
     * 
     * @param request
     * @param response
     * @param filterChain
     * @param glableSessoionId
     * @return
     * @throws IOException
     * @throws ServletException
     */
    public static boolean executeHandler(HttpServletRequest request,
            HttpServletResponse response, FilterChain filterChain,
            String glableSessoionId) throws IOException, ServletException {
        boolean isHandled = getFilterResult(request, response, filterChain,
                glableSessoionId, handlerList);
        // Tenant-level extension handlers are tried only when no registered handler claimed the
        // request.
        if (!isHandled) {
            // 判断是否有扩展的filter
            String tenantId = RevProxyUtil.getTenantCode(request);
            // For tenant code "t1" this reads the JVM system property "t1_login_extend_filter".
            String filterString = MediaHandler
                    .getProptyOnlyByTenant("login_extend_filter", tenantId);
            if (StringUtils.isNotEmpty(filterString)) {
                // The whole value is trimmed once and split on commas, so "a,b" yields bean names
                // "a" and "b". Each name is passed to BeanUtils.getBean exactly as split, and the
                // resulting list runs through the same first-handled-wins loop as the registered
                // handlers.
                String[] filterArray = filterString.trim().split(",");
                List<HandleFilter> selfList = new ArrayList<HandleFilter>(10);
                for (String filter : filterArray) {
                    HandleFilter handleFilter = (HandleFilter) BeanUtils
                            .getBean(filter);
                    selfList.add(handleFilter);
                }
                isHandled = getFilterResult(request, response, filterChain,
                        glableSessoionId, selfList);
            }

        }
        return isHandled;
    }

    /**
     * 方法描述 ： 获取filter结果。
     * 
     * @param request
     * @param response
     * @param filterChain
     * @param glableSessoionId
     * @param parameterhandlerList
     * @return
     * @throws IOException
     * @throws ServletException
     */
    private static boolean getFilterResult(HttpServletRequest request,
            HttpServletResponse response, FilterChain filterChain,
            String glableSessoionId, List<HandleFilter> parameterhandlerList)
            throws IOException, ServletException {
        boolean isHandled = false;
        // A null list is treated as not handled.
        if (parameterhandlerList == null) {
            return isHandled;
        }
        for (HandleFilter handleFilter : parameterhandlerList) {
            HandleResult result = handleFilter.doFilter(request, response,
                    glableSessoionId);

            // These three checks pick a single action for a handled result. With context creation,
            // the session is set up and the chain continues inside createRequestContext. Without
            // context creation but with needDoFilter, the chain continues directly. With neither,
            // the chain is not continued and the handler's own response stands.
            if (result.isHandled() && result.isNeedCreateContext()) {
                // 需要创建请求上下文
                createRequestContext(request, response, filterChain, result);
            }

            if (result.isHandled() && !result.isNeedCreateContext()
                    && result.isNeedDoFilter()) {
                // 无需创建请求上下文
                filterChain.doFilter(request, response);
            }
            // The first handled result ends the loop, so later handlers never see the request.
            if (result.isHandled()) {
                isHandled = true;
                break;
            }
        }
        return isHandled;
    }

    /**
     * 方法描述 ： 创建上下文。
     * 
     * @param request
     * @param response
     * @param filterChain
     * @param result
     * @throws IOException
     * @throws ServletException
     */
    private static void createRequestContext(HttpServletRequest request,
            HttpServletResponse response, FilterChain filterChain,
            HandleResult result) throws IOException, ServletException {
        // Resolves the account for the result's account id and the request's tenant code, then
        // fills a SessionInfo. When the result asks for user info to be fetched, it is looked up
        // by user, user type and language; otherwise the map the handler already loaded is reused.
        // Either way it passes checkAPIUserInfo before use.
        String tenantId = RevProxyUtil.getTenantCode(request);
        Account currentCenter = AccountUtils.getCorrectAccount(
                result.getAccountId(), tenantId);

        Map<String, String> userInfo = null;
        if (result.isNeedGetUserInfo()) {
            userInfo = LoginUtils.getUserInfoByAPIUserType(currentCenter,
                    result.getUser(), result.getUserType().name(),
                    result.getLanguage());
        } else {
            userInfo = result.getUserInfo();
        }
        LoginUtils.checkAPIUserInfo(userInfo);
        // 设置session信息

        SessionInfo si = new SessionInfo();
        if (null != currentCenter) {
            si.setTenantId(currentCenter.getTenantId());// 设置租户
        }
        // Session fields are read from the user info map by the keys "forgid", "fid", "ftruename",
        // "fopenid", "userType" and "fuid", so a handler supplying its own map must use those
        // keys.
        si.setOrgId(userInfo.get("forgid"));
        si.setUserId(userInfo.get("fid"));
        si.setUserName(userInfo.get("ftruename"));
        si.setUserOpenId(userInfo.get("fopenid"));
        si.setUserType(userInfo.get("userType"));
        si.setLoginIP(NetAddressUtils.getRemoteHost(request));
        if (result.getLanguage() != null) {
            si.setLanguage(result.getLanguage().toString());
        }
        si.setUid(userInfo.get("fuid"));
        si.setClient(SessionUtils.getClientString(result.getLoginClient()));
        // 设置apicontext
        SessionUtils.setApiClientContext(si);
        si.setAccountId(currentCenter.getAccountId());
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
        si.setLoginTime(df.format(new Date()));// new Date()为获取当前系统时间
        si.setAuthType(result.getAuthType());
        // The request context is created before the chain runs, so code further down the chain
        // sees this session.
        RequestContextCreator.create(request, "-1",
                si);
        // Only auth type "5" with a wrapper supplied continues with that wrapper. Every other
        // case, including APIHandlerFilter's type "2", passes the original request on.
        if ("5".equalsIgnoreCase(result.getAuthType())
                && result.getRequestWrapper() != null) {
            // 使用处理器提供的request wrapper
            filterChain.doFilter(result.getRequestWrapper(), response);
        } else {
            filterChain.doFilter(request, response);
        }
    }

    /**
     * 方法描述 ： 获取租户级的JVM参数（租户编码_key）。
     * 
     * @param key
     * @param tenantId
     * @return
     */
    public static String getProptyOnlyByTenant(String key, String tenantId) {
        // Returns an empty string when the tenant code is empty. Otherwise it returns the system
        // property named tenantId + "_" + key, which is null when that property is not set.
        String returnValue = "";
        if (StringUtils.isNotEmpty(tenantId)) {
            returnValue = System.getProperty(
                    tenantId + "_" + key);
        }
        return returnValue;
    }

}
