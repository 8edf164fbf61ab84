/*
 * Lets repeated API logins with the same parameters from the same IP share one session.
 * recordSession is a Guava EventBus subscriber: for sessions created by the API client but not the
 * NEWAPI client, it caches the session id under a key built from the request, and the entry lives
 * for the session timeout. tryReusingSession builds the same key, checks that the cached session
 * still has a tenantId, and then extends both the session and the cache entry. Keys match only
 * when IP, account id, appId, user, usertype and language all agree.
 */
package kd.bos.login.service.session;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dc.api.model.Account;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.service.session.event.CreateSessionEvent;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionManager;

import org.apache.commons.lang3.StringUtils;

public class ApiSessionReusingManager{
    
    /**
     * The cache is static and distributed, so every instance created by the factory reads and
     * writes the same API_SESSION_DATA region.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("API_SESSION_DATA", new DistributeCacheHAPolicy(true, true));

    /**
     * AllowConcurrentEvents lets the bus deliver events on several threads at once; the only
     * shared state touched is the cache.
     */
    @Subscribe
    @AllowConcurrentEvents
    public void recordSession(CreateSessionEvent event) {

        //仅处理 API 登录的, 排除第三方AppId登录
        if (!validateForClient(event.getClientLevel1(), event.getClientLevel2())) {
            return;
        }

        //自定义入参
        if( ! validateForPostData(event)){
            return;
        }

        RequestParam requestParam = new RequestParam(event.getPostData(), event.getParams().getIP(), event.getCurrentCenter());
        if(! requestParam.validate()){
            return;
        }

        // The entry's lifetime equals the session timeout, and a later login with the same key
        // overwrites the earlier session id.
        cache.put(requestParam.getCacheKey(), event.getSessionId(), event.getParams().getTimeOut());

    }

    public Optional<String> tryReusingSession(Map<String, String> postData, SessionParams params, Account currentCenter) {

        // post 数据，不存在不复用
        if(postData == null || postData.isEmpty()){
            return Optional.empty();
        }

        RequestParam requestParam = new RequestParam(postData, params.getIP(), currentCenter);

        //必要的参数为空时跳过
        if(! requestParam.validate()){
            return Optional.empty();
        }

        String sessionId = (String) cache.get(requestParam.getCacheKey());

        //Cache中无注册或超时
        if (StringUtils.isBlank(sessionId)) {
            return Optional.empty();
        }

        //session数据已不存在
        if (!existSessionInfo(sessionId)) {
            return Optional.empty();
        }

        // The session and its cache entry are both extended by the current timeout, which keeps
        // the two lifetimes aligned.
        SessionManager.touchSession(sessionId);
        touchReusingSession(requestParam.getCacheKey(), params.getTimeOut());


        return Optional.of(sessionId);
    }

    private boolean existSessionInfo(String sessionId) {
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        String attribute = sessionDAO.getAttribute("tenantId");
        return StringUtils.isNotBlank(attribute);
    }

    private void touchReusingSession(String cacheKey, int timeOut) {
        cache.expireAfter(cacheKey, timeOut);
    }

    private boolean validateForPostData(CreateSessionEvent event) {
        Map<String, String> postData = event.getPostData();
        if(postData == null || postData.isEmpty()){
            return false;
        }
        return true;
    }

    private boolean validateForClient(LoginClientEnum clientLevel1, LoginClientEnum clientLevel2) {
        return LoginClientEnum.API == clientLevel1 && LoginClientEnum.NEWAPI != clientLevel2;
    }
    
    /**
     * Collects the fields that identify a reusable login; the account id comes from the current
     * account rather than from the post data.
     */
    class RequestParam {
        private String accountId;
        private String appId;
        private String appSecuret;
        private String user;
        private String usertype;
        private String password;
        private String language;
        private String ip;

        public RequestParam(Map<String, String> postData, String ip, Account currentCenter) {
            this.accountId = currentCenter.getAccountId();
            this.appId = postData.get("appId");
            this.appSecuret = postData.get("appSecuret");
            this.user = postData.get("user");
            this.usertype = postData.get("usertype");
            this.password = postData.get("password");
            this.language = postData.get("language");
            this.ip = ip;
        }

        /**
         * accountId, appId, appSecuret and user must be non-blank, while usertype and language may
         * be null.
         */
        public boolean validate() {
            if(StringUtils.isBlank(accountId) 
                    || StringUtils.isBlank(appId) 
                    || StringUtils.isBlank(appSecuret)
                    || StringUtils.isBlank(user)) {
                return false;
            }

            return true;
        }

        private String getCachePrefix() {
            return "apisession_reusing_";
        }

        /**
         * String.format writes null as "null"; for example ip "ip1", account "a1", appId "app",
         * user "u", usertype null and language "zh_CN" give
         * "apisession_reusing__ip1_a1_app_u_null_zh_CN".
         */
        public String getCacheKey(){
            String reusingKey = getCachePrefix()  + String.format("_%s_%s_%s_%s_%s_%s", 
                    ip, accountId,  appId, user, usertype, language);
            return reusingKey;
        }
    }
    
}
