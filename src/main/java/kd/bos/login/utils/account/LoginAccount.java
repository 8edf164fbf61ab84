/*
 * Resolves which account, or data center, and which tenant a login belongs to.
 * AbstractLoginAccount builds getAccount from AccountUtils.getCorrectAccount(getAccountId(),
 * getTenantId()). Its getTenantId prefers the tenant given to the constructor, falls back to the
 * subclass hook getTenantId0 and returns "" rather than null. The nested implementations differ
 * mainly in where they take the account id from: request parameters and headers, the POST body,
 * RequestContext, session attributes, constructor values or an eid. DefaultAccount also lists the
 * accounts a request may choose from.
 */
package kd.bos.login.utils.account;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 登录账号抽象对象及其实现类定义
 */
public interface LoginAccount {

    /**
     * 获取当前Account对象
     *
     * @return {@link Account}对象
     */
    public Account getAccount();

    /**
     * 获取当前登录账号Id
     *
     * @return 当前登录用户所在的账号Id
     */
    public String getAccountId();


    /**
     * 获取当前登录租户Id
     *
     * @return 当前登录用户所在的租户Id
     */
    public String getTenantId();

    /**
     * 登录账号抽象对象实现
     * <p>定义一些公用的方法，便于调用</p>
     */
    abstract class AbstractLoginAccount implements LoginAccount {

        /**
         * 指定的当前登录用户所在租户Id
         */
        protected String tenantId;

        /**
         * A null or empty tenantId here makes getTenantId defer to getTenantId0.
         */
        public AbstractLoginAccount(String tenantId) {
            this.tenantId = tenantId;
        }

        /**
         * 从账号仓获取正确的Account对象
         *
         * @return 当前的{@link Account}对象
         */
        public Account getAccount() {
            // Calls both getAccountId and getTenantId, so subclasses whose getAccountId cannot
            // answer override this method.
            return AccountUtils.getCorrectAccount(this.getAccountId(), this.getTenantId());
        }

        public String getTenantId() {
            // Example: with tenantId "" and a hook returning null, the result is "".
            String tenantIdTmp = StringUtils.isEmpty(this.tenantId) ? this.getTenantId0() : this.tenantId;
            return StringUtils.isEmpty(tenantIdTmp) ? "" : tenantIdTmp;
        }

        /**
         * 未指定租户Id时获取租户Id
         *
         * @return 租户Id
         */
        protected abstract String getTenantId0();
    }

    /**
     * 默认的Account实现
     * <p>可以根据当前环境的不同来获取不同部署方式下正确的Account</p>
     */
    class DefaultAccount extends AbstractLoginAccount {

        private HttpServletRequest request;

        /**
         * Set only by the no-argument constructor, where it makes getAccounts list every account
         * of the current environment instead of filtering by tenant.
         */
        private boolean isCurEnvTenant;

        public DefaultAccount() {
            super(null);
            this.isCurEnvTenant = true;
        }

        public DefaultAccount(HttpServletRequest request, String tenantId) {
            super(tenantId);
            this.request = request;
        }

        public String getAccountId() {
            return "";
        }

        /**
         * 从请求中获取租户编码
         *
         * @return 租户Id
         */
        @Override
        protected String getTenantId0() {
            return RevProxyUtil.getTenantCode(this.request);
        }

        public List<Account> getAccounts() {
            if (this.isCurEnvTenant) {
                return AccountUtils.getAllAccountsOfCurrentEnv();
            }
            // Otherwise the tenant's accounts are narrowed by request headers and domain.
            return getNginxAccountsByTenant(getTenantId());
        }

        /**
         * Filters in order: an explicit client_account_ids header wins, then each account's
         * docDomain must prefix the request domain without its scheme; if no http(s) domain is
         * known, the full list is returned.
         */
        private List<Account> getNginxAccountsByTenant(String tenantAlias) {
            List<Account> centerList = AccountUtils.getAllAccounts(tenantAlias);
            if (centerList == null || centerList.isEmpty()) {
                return Collections.emptyList();
            }
            List<String> clientCenterList = getClientCenterList(this.request);
            if (!clientCenterList.isEmpty()) {
                return centerList.stream().filter((v) -> clientCenterList.contains(v.getAccountId())).collect(Collectors.toList());
            }
            String url = removeHttpFromURL(getDomainContext(this.request, tenantAlias));
            if (url == null) {
                return centerList;
            }
            // Removes in place and steps i back so the element shifted into slot i is still
            // checked, e.g. removing A from [A,B] at i=0 sets i to -1 and the loop then checks B
            // at 0.
            for (int i = 0; i < centerList.size(); i++) {
                Account account = centerList.get(i);
                // Accounts with a blank docDomain are always kept.
                if (StringUtils.isNotBlank(account.getDocDomain()) && !url.startsWith(account.getDocDomain())) {
                    centerList.remove(i);
                    i--;
                }
            }
            return centerList;
        }

        private String removeHttpFromURL(String url) {
            if (StringUtils.isNotEmpty(url)) {
                if (url.trim().toLowerCase(Locale.ENGLISH).startsWith("http://")) {
                    return url.substring("http://".length(), url.trim().length());
                }
                if (url.trim().toLowerCase(Locale.ENGLISH).startsWith("https://")) {
                    return url.substring("https://".length(), url.trim().length());
                }
            }
            return null;
        }

        private String getDomainContext(HttpServletRequest request, String tenantAlias) {
            // A clientDomain header overrides the tenant's configured domain URL.
            String returnValue = request.getHeader("clientDomain");
            if (StringUtils.isEmpty(returnValue)) {
                returnValue = UrlService.getDomainContextUrlByTenantCode(tenantAlias);
            }
            return returnValue;
        }

        private List<String> getClientCenterList(HttpServletRequest request) {
            // The header is split on commas without trimming, so "a, b" yields "a" and " b".
            String centerHeader = request.getHeader("client_account_ids");
            if (StringUtils.isBlank(centerHeader)) {
                return Collections.emptyList();
            }
            return Arrays.asList(centerHeader.split(","));
        }
    }

    /**
     * 根据HttpServleRequest来获取当前账号的实现
     * <p>从请求参数获取账号Id，登录场景下再从header获取</p>
     */
    class HttpRequestAccount extends AbstractLoginAccount {

        /**
         * 指定的HttpServletRequest对象
         */
        protected HttpServletRequest request;

        /**
         * When true, a missing account parameter falls back to the first id in the
         * client_account_ids header.
         */
        protected boolean isLogin = false;

        public HttpRequestAccount(HttpServletRequest request, String tenantId) {
            super(tenantId);
            this.request = request;
        }

        public HttpRequestAccount(HttpServletRequest request, String tenantId, boolean isLogin) {
            super(tenantId);
            this.request = request;
            this.isLogin = isLogin;
        }

        /**
         * 从HttpServletRequest对象中的参数或header来获取当前账号Id
         *
         * @return 当前账号Id
         */
        @Override
        public String getAccountId() {
            //解决accountId大小写的问题
            //优先使用kdcdc参数
            String accountIdParameter = LoginUtils.getParamerter(request, "kdcdc");
            // Parameters are tried in order: kdcdc, then accountId, then its lowercase form
            // accountid.
            if (StringUtils.isEmpty(accountIdParameter)) {
                accountIdParameter = LoginUtils.getParamerter(request, "accountId");
            }
            if (StringUtils.isEmpty(accountIdParameter)) {
                accountIdParameter = LoginUtils.getParamerter(request, StringUtils.lowerCase("accountId"));
            }
            if (StringUtils.isEmpty(accountIdParameter) && this.isLogin) {
                accountIdParameter = getSingleAccountIdFromNg();
            }
            return accountIdParameter;
        }

        private String getSingleAccountIdFromNg() {
            List<String> clientCenterList = getClientCenterList(this.request);
            // Takes only the first listed id, and returns null if the header is blank.
            if (clientCenterList.size() > 0) {
                return clientCenterList.get(0);
            }
            return null;
        }

        private List<String> getClientCenterList(HttpServletRequest request) {
            String centerHeader = request.getHeader("client_account_ids");
            if (StringUtils.isBlank(centerHeader)) {
                return Collections.emptyList();
            }
            return Arrays.asList(centerHeader.split(","));
        }

        /**
         * 从HttpServletRequest对象中获取当前租户编码
         *
         * @return 当前租户Id
         */
        @Override
        protected String getTenantId0() {
            return RevProxyUtil.getTenantCode(request);
        }
    }

    /**
     * 与HttpRequestAccount功能相同
     * <p>扩展了通过POST数据来获取当前账号Id</p>
     */
    class PostHttpRequestAccount extends HttpRequestAccount {

        private HttpServletResponse response;
        /**
         * Decides whether the request is an API request whose POST body may carry the account id.
         */
        private Supplier<Boolean> checkFunc;

        public PostHttpRequestAccount(HttpServletRequest request, HttpServletResponse response, Supplier<Boolean> checkFunc) {
            // An empty tenant makes getTenantId resolve it from the request through getTenantId0.
            super(request, "");
            this.response = response;
            this.checkFunc = checkFunc;
        }

        /**
         * 从HttpServletRequest对象中的参数 或者POST数据来获取当前账号Id
         *
         * @return 当前账号Id
         */
        @Override
        public String getAccountId() {
            // This constructor leaves isLogin false, so the header fallback is skipped and the
            // POST body is the only further source.
            String accountId = super.getAccountId();
            if (StringUtils.isEmpty(accountId)) {
                accountId = this.getAccountIdWithPostData(this.request, this.response, this.checkFunc);
            }
            return accountId;
        }

        private String getAccountIdWithPostData(HttpServletRequest request, HttpServletResponse response, Supplier<Boolean> checkFunc) {
            if (!"post".equalsIgnoreCase(request.getMethod())) {
                return "";
            }

            //不是api请求 返回
            if (!checkFunc.get()) {
                return "";
            }

            // 排除文件上传的场景，postData依赖request的inputStream
            if (LoginUtils.isMultipart(request)) {
                return "";
            }

            // Sets up the thread-local API context for this request when none exists, so
            // getPostData has something to read.
            ApiRequestContext ctx = ApiRequestContext.get();
            if (ctx == null) {
                ApiRequestContext.initThreadLocal(request, response);
                ctx = ApiRequestContext.get();
            }

            try {
                // Any failure while parsing the body, or casting a non-String accountId, ends in
                // "".
                Map mapReq = ctx.getPostData(HashMap.class);
                if (mapReq == null) {
                    return "";
                }
                return (String) mapReq.get("accountId");
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * 通过RequestContext来获取当前账号信息
     */
    class RequestContextAccount extends AbstractLoginAccount {

        public RequestContextAccount(String tenantId) {
            super(tenantId);
        }

        /**
         * 从RequestContext对象中获取当前账号Id
         *
         * @return 当前账号Id
         */
        public String getAccountId() {
            // Both ids come from the current RequestContext, so one must already be set up when
            // these are called.
            return RequestContext.get().getAccountId();
        }

        /**
         * 从RequestContext对象中获当前用户所属租户Id
         *
         * @return 租户Id
         */
        @Override
        public String getTenantId0() {
            return RequestContext.get().getTenantId();
        }
    }

    /**
     * 通过SessionInfo相关信息来获取当前账号
     */
    class SessionAccount extends AbstractLoginAccount {

        /**
         * Holds only the accountId and tenantId entries that the getters read.
         */
        private Map<String, String> sessionInfoMap;

        public SessionAccount(Map<String, String> sessionInfoMap, String tenantId) {
            super(tenantId);
            this.sessionInfoMap = sessionInfoMap;
        }

        public SessionAccount(SessionInfo sessionInfo, String tenantId) {
            this(sessionInfo.toMap(), tenantId);
        }

        public SessionAccount(String sessionId, String tenantId) {
            super(tenantId);
            SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
            // Loads just the tenantId and accountId attributes of the session found by its id.
            this.sessionInfoMap = sessionDAO.getAttributesAsMap(new String[]{"tenantId", "accountId"});
        }

        @Override
        public String getAccountId() {
            return this.sessionInfoMap.get("accountId");
        }

        @Override
        public String getTenantId0() {
            return this.sessionInfoMap.get("tenantId");
        }
    }

    /**
     * 自定义的Account对象,由指定的accountId、tenantId或request构造
     */
    class CustomAccount extends AbstractLoginAccount {
        private HttpServletRequest request;
        private String accountId;
        /**
         * Set only by the single-argument constructor, where getAccount looks the account up by id
         * alone.
         */
        private boolean isCurEnvTenant;

        public CustomAccount(String accountId) {
            super(null);
            this.accountId = accountId;
            this.isCurEnvTenant = true;
        }

        public CustomAccount(String accountId, String tenantId) {
            super(tenantId);
            this.accountId = accountId;
        }

        public CustomAccount(String accountId, HttpServletRequest request) {
            // An empty tenant forces getTenantId to read it from the request.
            super("");
            this.accountId = accountId;
            this.request = request;
        }

        /**
         * 获取当前登陆者所在该账号信息
         *
         * @return 当前登陆者所在该账号信息
         */
        public String getAccountId() {
            return this.accountId;
        }

        /**
         * 获取账号信息
         *
         * @return 账号信息
         */
        @Override
        public Account getAccount() {
            if (this.isCurEnvTenant) {
                return AccountUtils.getAccountById(this.getAccountId());
            }
            return super.getAccount();
        }

        /**
         * 从request获取对应的租户信息
         *
         * @return 该账号所在的租户信息
         */
        @Override
        protected String getTenantId0() {
            // Only the request-based constructor sets request, so an empty tenant given through
            // the other constructors fails here.
            if (this.request == null) {
                throw new RuntimeException("Invalid parameter, 'CustomAccount' request is null.");
            }
            // Reads the tenant id from the request, where the other classes read the tenant code.
            return RevProxyUtil.getTenantId(this.request);
        }
    }

    /**
     * 根据eid来获取当前account
     */
    class EidAccount extends AbstractLoginAccount {
        private String eid;

        public EidAccount(String eid) {
            super(null);
            this.eid = eid;
        }

        @Override
        public Account getAccount() {
            // Looks the account up by eid alone, so neither getAccountId nor getTenantId is used.
            return AccountUtils.getAccountByEid(this.eid);
        }

        @Override
        public String getAccountId() {
            // Callers of this class must use getAccount, since the account id is not available.
            throw new RuntimeException("unrealized method!");
        }

        @Override
        protected String getTenantId0() {
            // With no constructor tenant, getTenantId therefore returns "".
            return null;
        }
    }
}
