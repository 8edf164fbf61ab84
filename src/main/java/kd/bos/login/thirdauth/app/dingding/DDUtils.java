/*
 * Wraps the remote open API used for third-party login. It fetches app access tokens, exchanges a
 * temporary login code for a user id, reads user details and fetches jsapi tickets, each by
 * building a GET URL on a resolved host and parsing the JSON reply into a map. The host comes from
 * the account's "ddhost" parameter, then tenant and global system properties, then a built-in
 * default. Tokens and tickets may be cached in process-wide static maps, where value, lifetime in
 * seconds and fetch time sit in three parallel maps. The usual order is: get a token, call
 * getUserId with the code, then call getUserInfo with the returned id. Several Account overloads
 * come in pairs: one throws KDException, the other logs the failure and returns null.
 */
package kd.bos.login.thirdauth.app.dingding;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.RevProxyUtil;

/**
 * The unchecked suppression covers JSON.parseObject(data, HashMap.class), whose raw HashMap result
 * is assigned to HashMap<String,Object> in each fetch method. The static maps below live for the
 * whole JVM. Their keys hold only app credentials, not a tenant.
 */
@SuppressWarnings("unchecked")
public class DDUtils {


    private final static String LOGGER_ACCESS_TOKEN_URL="access_token_url : ";

    private final static String LOGGER_ACCESS_TOKEN_URL_RESPONSE="access_token_url response: ";

    /**
     * Field names in the JSON replies. errcode is compared as a string with "0" to detect success,
     * errmsg becomes the argument of the thrown KDException, and access_token is the value cached
     * and returned.
     */
    private final static String ERRCODE="errcode";
    private final static String HCODE_ACCESS_TOKEN ="access_token";
    /**
     * Key in the account's common parameters that overrides the API host; read by
     * getFromParameters.
     */
    private final static String DDHOST="ddhost";

    /**
     * Key in the account's common parameters that overrides the login type in getLoginType.
     */
    private static final String LOGIN_TYPE = "logintype";

    private final static String ERRMSG="errmsg";

    /**
     * <dlr>

     * <dt>Title:</dt>
     * <dd>日志记录</dd>
     * </dlr>

     */
    private static Log logger = LogFactory.getLog(DDUtils.class);

    /**
     * 用户授权后,获取access_token.
     */
    private static HashMap<String,String> access_token_Map = new HashMap<String,String>();

    /**
     * access_token的有效时长
     */
    private static HashMap<String,Long> access_token_expires_Map = new HashMap<String,Long>();


    /**
     * access_token的获取时间
     */
    private static HashMap<String,Long> access_token_time_Map = new HashMap<String,Long>();

    /**
     * 用于jsapi 调用的jsapi_ticket
     */
    private static HashMap<String,String> jsapi_ticket_Map = new HashMap<String,String>();

    /**
     * jsapi_ticket的有效时长
     */
    private static HashMap<String,Long> jsapi_ticket_expires_Map = new HashMap<String,Long>();




    /**
     * jsapi_ticket的获取时间
     */
    private static HashMap<String,Long> jsapi_ticket_time_Map = new HashMap<String,Long>();

    /**
     * <dlr>
     * <dt>Title:</dt>
     * <dd>java的同步锁模式</dd>
     * </dlr>
     */
    private static Object lockObj = new Object();

    // 用于调用服务时使用
    public static String getAccess_token(String appkey, String appsecret){
        // These convenience overloads take the tenant from the current RequestContext, so a
        // request context must be bound to the calling thread. Each one delegates to the
        // tenant-string variant below.
        return getAccess_token(appkey, appsecret, RequestContext.get().getTenantId());
    }
    public static String getUserId(String access_token,String code){
        return getUserId(access_token, code, RequestContext.get().getTenantId());
    }
    public static HashMap<String, Object> getUserInfo(String access_token,String userId){
        return getUserInfo(access_token, userId, RequestContext.get().getTenantId());
    }

    /**
     * Resolution order for tenant "t1": system property "t1_dingding_host", then "dingding_host",
     * then the built-in default. Empty strings count as unset.
     */
    @Deprecated
    public static String getDDHost(String tenant){
        String host="https://oapi.dingtalk.com";
        String hostString = System.getProperty(tenant +"_dingding_host");
        if(StringUtils.isEmpty(hostString)){
            hostString = System.getProperty("dingding_host");
        }
        if(StringUtils.isNotEmpty(hostString)){
            host = hostString;
        }
        // Callers append relative paths such as "gettoken?..." straight onto the returned string.
        return RevProxyUtil.addSlash(host);
    }

    /**
     * The account's "ddhost" parameter wins. Only when it is missing or empty does the lookup fall
     * back to the system properties of getDDHost(String). For example, an empty parameter with
     * "t1_dingding_host" set gives that property's host.
     */
    public static String getDDHost(Account currentCenter,String tenant){
        String host = getFromParameters(currentCenter);
        if(kd.bos.util.StringUtils.isEmpty(host)){
            host = getDDHost(tenant);
        }
        return RevProxyUtil.addSlash(host);
    }


    /**
     * Returns null when the account is null, the parameters are null or "ddhost" is empty, so that
     * getDDHost falls through to the properties.
     */
    private static String getFromParameters(Account currentCenter){
        String hostStr = null;
        if(null != currentCenter){
            Map<String, Object> parameters = ParametersUtils.getCommonParameters(currentCenter);
            if(null != parameters && !ObjectUtils.isEmpty(parameters.get(DDUtils.DDHOST))){
                hostStr = String.valueOf(parameters.get(DDUtils.DDHOST));
            }
        }
        return hostStr;
    }

    /**
     * Caching is opt-in per tenant. Without a non-empty "<tenant>_dingding_need_cache" property
     * the result is false, and token calls take the direct path.
     */
    private static boolean isNeedCache(String tenant){
        boolean needCache = false;
        String needString = System.getProperty(tenant +"_dingding_need_cache");
        if(StringUtils.isEmpty(needString)){
            needString = System.getProperty(tenant +"_dingding_need_cache");
        }
        if(StringUtils.isNotEmpty(needString)){
            needCache = kd.bos.login.utils.StringUtils.getBooleanValue(needString);
        }
        return needCache;
    }

    /**
     * 基于access_token,调用api
     * @param appkey
     * @param appsecret
     * @return 返回null,则钉钉验证失败
     */
    @Deprecated
    public static String getAccess_token(String appkey,String appsecret,String tenant){
        // 后台取钉钉Api
        if(isNeedCache(tenant)){
            // The tenant string picks the caching switch and, on the cached path, the host. The
            // direct path also resolves the Account from the request context.
            return getAccessTokenByCache(appkey, appsecret, tenant);
        }
        return getAccessTokenDirect(appkey, appsecret,tenant);

    }

    public static String getAccess_token(String appkey,String appsecret, Account account){
        try{
            return getAccessTokenWithException(appkey,appsecret,account);
        }catch(Exception e){
            // Every failure, including KDException from a non-zero errcode or a failed request, is
            // logged and turned into null, so callers of this overload cannot tell the reasons
            // apart.
            logger.info("getAccess_token error",e);
            return null;
        }
    }

    /**
     * Use this variant when the failure reason matters. A blank key or secret still yields null,
     * but request and parse errors and non-zero errcodes surface as KDException. account must be
     * non-null because getTenantId is called first.
     */
    public static String getAccessTokenWithException(String appkey,String appsecret, Account account) throws Exception{
        if(isNeedCache(account.getTenantId())){
            return getAccessTokenByCacheWithException(appkey, appsecret, account);
        }
        return getAccessTokenDirectWithException(appkey, appsecret, account);
    }


    /**
     * 这种方式不缓存
     * @param appkey
     * @param appsecret
     * @return
     */
    @Deprecated
    public static String getAccessTokenDirect(String appkey,String appsecret,String tenant){
        // Blank means null or only whitespace. Both checks return null before any request is made.
        if(null==appkey||appkey.trim().isEmpty()){
            logger.info("error ::: appkey is null !");
            return null;
        }
        if(null==appsecret||appsecret.trim().isEmpty()){
            logger.info("error ::: appsecret is null !");
            return null;
        }

        // The account comes from the request context, so the host override is read from that
        // account, while tenant drives only the property fallback.
        Account account = LoginAccountFactory.createInstanceByRequestContext(Optional.empty()).getAccount();

        HashMap<String,Object> map = getParamsMap(tenant, appsecret, appkey,account);
        // Null here means the reply body parsed to no map; transport and parse exceptions have
        // already been thrown inside getParamsMap as DDErrorMsg_10.
        if(map==null)return null;

        // This path does not read the cache, but accessSet still records the new token, so a later
        // cached call for the same appkey and appsecret can reuse it.
        return accessSet(appkey, appsecret, map);
    }

    public static String getAccessTokenDirect(String appkey, String appSecret, Account currentCenter) {
        try{
            return getAccessTokenDirectWithException(appkey,appSecret,currentCenter);
        }catch (Exception e){
            logger.info("getAccessTokenDirect",e);
            return null;
        }
    }

    public static String getAccessTokenDirectWithException(String appkey,String appsecret,Account currentCenter) throws Exception{
        if(null==appkey||appkey.trim().isEmpty()){
            logger.info("error ::: appkey is null !");
            return null;
        }
        if(null==appsecret||appsecret.trim().isEmpty()){
            logger.info("error ::: appsecret is null !");
            return null;
        }

        // The tenant used for the property fallback comes from the request context, not from
        // currentCenter.getTenantId() as in the cached variant.
        HashMap<String,Object> map = getParamsMap(RequestContext.get().getTenantId(), appsecret, appkey,currentCenter);
        if(map==null)return null;

        return accessSet(appkey, appsecret, map);
    }

    /**
     * Shared tail of both direct paths. On errcode "0" it stores the token, a fixed lifetime of
     * 7200 seconds and the fetch time under lockObj, so cached readers never see a partial entry,
     * and then returns the token. Any other errcode throws DDErrorMsg_11 with the reply's errmsg.
     */
    private static String accessSet(String appkey, String appsecret, HashMap<String, Object> map) {
        // The cache key is the plain concatenation: appkey "ak" and appsecret "sk" give "aksk".
        // The cached getters use the same key.
        String key= appkey+appsecret;
        if("0".equals(map.get(ERRCODE).toString())){
            synchronized(lockObj){
                access_token_Map.put(key, map.get(HCODE_ACCESS_TOKEN).toString());
                access_token_expires_Map.put(key,7200L);
                access_token_time_Map.put(key,System.currentTimeMillis());
            }
            return map.get(HCODE_ACCESS_TOKEN).toString();
        }else{
            throw new KDException(new ErrorCode("DDErrorMsg_11", DDErrorMsg.getCodeMsg("DDErrorMsg_11")),new Object[]{map.get(ERRMSG).toString()});
        }

    }

    /**
     * Builds host + "gettoken?appkey=...&appsecret=...", sends it and parses the JSON body into a
     * map. Any exception from host lookup, the request or parsing is logged and rethrown as
     * KDException DDErrorMsg_10 carrying the original message.
     */
    private static HashMap<String, Object> getParamsMap(String tenant, String appsecret, String appkey,Account account) {
        HashMap<String,Object> map = null;
        String  ddHost = "";
        try {
            ddHost = getDDHost(account, tenant);
            StringBuilder access_token_url= new StringBuilder(ddHost).append("gettoken?appkey=");
            access_token_url.append(appkey).append("&appsecret=").append(appsecret);
            String data = HttpClientUtils.get(access_token_url.toString());
            map =JSON.parseObject(data,HashMap.class);
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(new ErrorCode("DDErrorMsg_10", DDErrorMsg.getCodeMsg("DDErrorMsg_10")),
                    new Object[]{e.getMessage()});
        }

        return map;
    }

    /**
     * 基于access_token,调用api
     * @param appkey
     * @param appsecret
     * @return 返回null,则钉钉验证失败
     */
    @Deprecated
    public static String getAccessTokenByCache(String appkey,String appsecret,String tenant){
        if(null==appkey||appkey.trim().isEmpty()){

            return null;
        }
        if(null==appsecret||appsecret.trim().isEmpty()){

            return null;
        }
        String key = appkey+appsecret;
        // 缓存只在锁内读写：有效则直接返回，无效的话重新请求
        synchronized(lockObj){
            // Another thread may have refreshed the same key while this one waited, so each waiting
            // thread finds the new token instead of requesting one.
            long current_time = System.currentTimeMillis();
            Long access_token_expires = access_token_expires_Map.get(key);
            Long access_token_time=access_token_time_Map.get(key);
            // An entry is reused while the elapsed whole seconds stay below lifetime minus 30.
            // With lifetime 7200, a token fetched 7169.9 s ago gives 7169 < 7170 and is reused; at
            // 7170.0 s the result is 7170 and a new token is fetched. Time and lifetime are
            // unboxed only when the token exists, and all three maps are always written together.
            if(null!=access_token_Map.get(key) && (current_time-access_token_time)/1000< access_token_expires-30 ){
                return access_token_Map.get(key);
            }else{ // 走到这里说明缓存为空,或者是过期了.重新请求
                // This path resolves the host only from system properties, never from account
                // parameters.
                StringBuilder access_token_url=new StringBuilder(getDDHost(tenant)).append("gettoken?appkey=");
                access_token_url.append(appkey).append("&appsecret=").append(appsecret);
                HashMap<String,Object> map = null;
                try {
                    // The request runs while lockObj is held, so other threads reading or writing
                    // any cached token wait until it returns.
                    String data = HttpClientUtils.get(access_token_url.toString());
                    map =JSON.parseObject(data,HashMap.class);
                } catch (Exception e) {
                    // Failures here are only logged. A request or parse error leaves map null and
                    // the method returns null. A non-zero errcode also returns null and caches
                    // nothing.
                    logger.error(e);
                }
                if(map==null)return null;
                if("0".equals(map.get(ERRCODE).toString())){
                    access_token_Map.put(key, map.get(HCODE_ACCESS_TOKEN).toString());
                    access_token_expires_Map.put(key,7200L);
                    access_token_time_Map.put(key,System.currentTimeMillis());
                    return map.get(HCODE_ACCESS_TOKEN).toString();
                }else{
                    return null;
                }
            }
        }
    }

    /**
     * Same contract as getAccess_token with an Account: any exception is logged and becomes null.
     */
    public static String getAccessTokenByCache(String  appkey, String appSecret, Account currentCenter) {
        try{
            return getAccessTokenByCacheWithException(appkey,appSecret,currentCenter);
        }catch (Exception e){
            logger.info("getAccessTokenByCache error",e);
            return null;
        }
    }
    public static String getAccessTokenByCacheWithException(String appkey,String appsecret,Account currentCenter) throws Exception{
        if(null==appkey||appkey.trim().isEmpty()){
            logger.info("error ::: appkey is null !");
            return null;
        }
        if(null==appsecret||appsecret.trim().isEmpty()){
            logger.info("error ::: appsecret is null !");
            return null;
        }
        String key = appkey+appsecret;
        // 缓存只在锁内读写：有效则直接返回，无效的话重新请求
        synchronized(lockObj){
            long current_time = System.currentTimeMillis();
            Long access_token_expires = access_token_expires_Map.get(key);
            Long access_token_time=access_token_time_Map.get(key);
            if(null!=access_token_Map.get(key) && (current_time-access_token_time)/1000< access_token_expires-30 ){
                return access_token_Map.get(key);
            }else{ // 走到这里说明缓存为空,或者是过期了.重新请求
                // The host comes from the account's parameters first, so currentCenter must be
                // non-null. The tenant for the property fallback is the account's own.
                StringBuilder access_token_url=new StringBuilder(getDDHost(currentCenter,currentCenter.getTenantId())).append("gettoken?appkey=");
                access_token_url.append(appkey).append("&appsecret=").append(appsecret);
                HashMap<String,Object> map = null;
                try {
                    String data = HttpClientUtils.get(access_token_url.toString());
                    map =JSON.parseObject(data,HashMap.class);
                } catch (Exception e) {
                    logger.info("getToken error",e);
                    // Transport and parse failures, like non-zero errcodes below, throw
                    // DDErrorMsg_11. The exception leaves the synchronized block, so nothing is
                    // cached for this key.
                    throw new KDException(new ErrorCode("DDErrorMsg_11", DDErrorMsg.getCodeMsg("DDErrorMsg_11")),new Object[]{e.getMessage()});
                }
                if(map==null)return null;
                if(!"0".equals(map.get(ERRCODE).toString())){
                    throw new KDException(new ErrorCode("DDErrorMsg_11", DDErrorMsg.getCodeMsg("DDErrorMsg_11")),new Object[]{map.get(ERRMSG).toString()});
                }
                // Reached only with errcode "0"; the new entry replaces any stale one for the key.
                access_token_Map.put(key, map.get(HCODE_ACCESS_TOKEN).toString());
                access_token_expires_Map.put(key,7200L);
                access_token_time_Map.put(key,System.currentTimeMillis());
                return map.get(HCODE_ACCESS_TOKEN).toString();
            }
        }
    }

    // 不缓存,每次直接取钉钉
    /**
     * 通过钉钉的免登身份鉴权后，前端会返回一个临时授权码，使用临时授权码可以前往钉钉获取用户身份信息
     * @param access_token
     * @param code
     * @return
     */
    @Deprecated
    public static String getUserId(String access_token, String code, String tenant) {

        // A blank code or token returns null before the account is resolved or any request is
        // made.
        if(null==code||code.trim().isEmpty())return null;

        if(null==access_token||access_token.trim().isEmpty())return null;

        Account account = LoginAccountFactory.createInstanceByRequestContext(Optional.empty()).getAccount();

        try {
            // Any exception from the lookup, including DDErrorMsg_12, is logged and becomes null.
            return getUserIdParamsWithException( access_token,  code,  tenant, account);
        }catch (Exception e){
            logger.info("getUserId error",e);
            return null;
        }


    }

    public static String getUserId(String  accessToken, String code, Account currentCenter) {
        try{
            // Every exception is logged and swallowed, so a null result covers blank input, failed
            // requests and the "40078" reply alike.
            return getUserIdWithEcception( accessToken,  code, currentCenter);
        }catch (Exception e){
            logger.info("getUserId error",e);
            return null;
        }

    }

    /**
     * Throwing variant: a blank code or token still returns null with a log line, while request
     * failures and unexpected errcodes throw DDErrorMsg_12.
     */
    public static String getUserIdWithEcception(String accessToken, String code, Account currentCenter) throws Exception {
        if(null==code||code.trim().isEmpty()){
            logger.info("error ::: code is null !");
            return null;
        }

        if(null==accessToken||accessToken.trim().isEmpty()){
            logger.info("error ::: access_token is null !");
            return null;
        }

        // The host is resolved from currentCenter, but the tenant for the property fallback comes
        // from the request context.
        return getUserIdParamsWithException( accessToken,  code,  RequestContext.get().getTenantId(), currentCenter);
    }

    /**
     * Sends host + "user/getuserinfo?access_token=...&code=..." and reads the reply's "userid" as
     * a string. Errcode "0" returns the id, "40078" returns null, and any other errcode throws
     * DDErrorMsg_12 with the reply's errmsg.
     */
    private static String getUserIdParamsWithException(String access_token, String code, String tenant,Account account) throws Exception{
        StringBuilder getUserId_url=new StringBuilder(getDDHost(account,tenant)).append("user/getuserinfo?access_token=");
        getUserId_url.append(access_token).append("&code=").append(code);
        HashMap<String,Object> map = null;
        try {
            String data = HttpClientUtils.get(getUserId_url.toString());
            map =JSON.parseObject(data,HashMap.class);
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(new ErrorCode("DDErrorMsg_12", DDErrorMsg.getCodeMsg("DDErrorMsg_12")),new Object[]{e.getMessage()});
        }
        if(map==null)return null;
        if("0".equals(map.get(ERRCODE).toString()) || "40078".equals(map.get(ERRCODE).toString())){
            //没有的用户时返回NULL
            if("40078".equals(map.get(ERRCODE) + "")){
                return null;
            }
            return map.get("userid").toString();
        }else{
            throw new KDException(new ErrorCode("DDErrorMsg_12", DDErrorMsg.getCodeMsg("DDErrorMsg_12")),new Object[]{map.get(ERRMSG).toString()});
        }
    }

    // 不缓存,每次直接取钉钉
    /**
     * 获用户详细信息,包括手机号和openId等等很多信息.
     * @param access_token
     * @param userId
     * @return
     */
    @Deprecated
    public static HashMap<String,Object> getUserInfo(String access_token, String userId, String tenant) {

        // A blank userId or token returns null without logging, before the account is resolved.
        if(null==userId||userId.trim().isEmpty()){

            return null;
        }
        if(null==access_token||access_token.trim().isEmpty()){

            return null;
        }

        // The account comes from the request context; tenant feeds only the host's property
        // fallback.
        Account account = LoginAccountFactory.createInstanceByRequestContext(Optional.empty()).getAccount();

        try {
            return getUserInfoParamsWithExceptino( access_token,  userId,  tenant, account);
        }catch (Exception e){
            logger.info("getUserInfo error",e);
            return null;
        }

    }

    public static HashMap<String,Object> getUserInfo(String  accessToken, String userId, Account currentCenter) {
        // Unlike the tenant-string variant, blank inputs are logged before null is returned.
        if(null==userId||userId.trim().isEmpty()){
            logger.info("error ::: userId is null !");
            return null;
        }
        if(null==accessToken||accessToken.trim().isEmpty()){
            logger.info("error ::: access_token is null !");
            return null;
        }

        try {
            // The tenant is the data center's, so the host comes from the account parameters and
            // falls back to the tenant-specific system property and then the global one.
            return getUserInfoParamsWithExceptino( accessToken,  userId, currentCenter.getTenantId(), currentCenter);
        }catch (Exception e){
            // Exceptions, including DDErrorMsg_13 for failed requests or non-zero errcodes, are
            // logged and become null.
            logger.info("getUserInfo error",e);
            return null;
        }
    }

    /**
     * Sends host + "user/get?access_token=...&userid=..." and returns the whole parsed reply,
     * errcode included. On errcode "0" the "mobile" entry is overwritten with the value from
     * getMobileAndState. Otherwise errmsg is logged and DDErrorMsg_13 is thrown.
     */
    private static  HashMap<String,Object> getUserInfoParamsWithExceptino(String access_token, String userId,String tenant,Account account) throws Exception{
        StringBuilder getUserInfo_url=new StringBuilder(getDDHost(account,tenant)).append("user/get?access_token=");
        getUserInfo_url.append(access_token).append("&userid=").append(userId);
        HashMap<String,Object> map = null;
        try {
            String data = HttpClientUtils.get(getUserInfo_url.toString());
            map = JSON.parseObject(data,HashMap.class);
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(new ErrorCode("DDErrorMsg_13", DDErrorMsg.getCodeMsg("DDErrorMsg_13")),new Object[]{e.getMessage()});
        }
        if(map==null)return null;
        if("0".equals(map.get(ERRCODE).toString())) {
            String mobileAndState = getMobileAndState(map);
            // Example: mobile "5550100" with state_code "1" is stored back as "1-5550100". With
            // state "86" or no state it stays "5550100", and an empty mobile becomes "".
            map.put("mobile", mobileAndState);
        }else{
            logger.error(map.get(ERRMSG).toString());
            throw new KDException(new ErrorCode("DDErrorMsg_13", DDErrorMsg.getCodeMsg("DDErrorMsg_13")),new Object[]{map.get(ERRMSG).toString()});
        }
        return map;
    }

    /**
     * 返回 应用的appkey和secrect
     * @return
     */
    public static DDAppInfo getAppInfo(Account currentCenter) {
        // The tenant's database properties are required. When they are null, configNotFound is
        // thrown before any connection is opened, and the catch blocks below do not wrap it.
        Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);

        if (dataBaseProperties == null) {
            // throw exception:configItem not configured
            logger.error(ErrorCodeUtils.getDBGetError());
            throw new KDException(BosErrorCode.configNotFound,new Object[]{ErrorCodeUtils.getDBGetError()});
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);
            // The query has no filter or ordering, so only the first row the database returns is
            // used. An empty table makes the method return null after cleanup.
            String sql = "select fappkey, fappsecret from t_bas_dingding";
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            if(rs.next()){
                String appKey = rs.getString("fappkey");
                String appSecret = rs.getString("fappsecret");
                return new DDAppInfo(appKey,appSecret);
            }
        } catch (SQLException e) {
            // Both catch blocks wrap the cause as sQLConnection. The message is the DB-internal
            // text and the cause's message joined by LoginUtils.SPLIT_SIGN.
            throw new KDException(e, BosErrorCode.sQLConnection,
                    new Object[] { ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage() });
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    new Object[] { ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage() });

        } finally {
            // Runs both on the early return with a row and on a throw, so the result set,
            // statement and connection are released in every case.
            SQLUtils.cleanup(rs, pstmt, conn);
        }
        return null;
    }


    /**
     * 获取调用jsapi互动按钮的时候所需要的签名
     * @param  accessToken
     * @return 返回null,则钉钉验证失败
     */
    @Deprecated
    public static String getJsapiTicket(String appKey,String accessToken){

        // Delegates using the tenant from the current request context.
        return getJsapiTicket(appKey,accessToken,RequestContext.get().getTenantId());
    }

    /**
     * Returns a cached ticket or fetches host + "get_jsapi_ticket?access_token=..." and caches it.
     * It returns null on a blank token, a transport or parse failure, or a non-zero errcode; those
     * cases never throw.
     */
    public static String getJsapiTicket(String appKey,String accessToken,String tenant){
        if(null==accessToken||accessToken.trim().isEmpty()){
            logger.info("error ::: accessToken is null !");
            return null;
        }
        long current_time = System.currentTimeMillis();
        // The key depends only on appKey, so a ticket cached for an app is returned whichever
        // access token or tenant is passed in.
        String key = "JsapiTicket"+appKey;
        String jsapi_ticket = jsapi_ticket_Map.get(key);
        Long jsapi_ticket_expires = jsapi_ticket_expires_Map.get(key);
        Long jsapi_ticket_time= jsapi_ticket_time_Map.get(key);
        //以下判定缓存是否有效
        if(null!=jsapi_ticket&& (current_time- jsapi_ticket_time)/1000< jsapi_ticket_expires-30 ){
            logger.info("from cache get jsapi_ticket  ");
            return jsapi_ticket_Map.get(key);
        }
        // 无效的话重新请求
        synchronized(lockObj){

            HashMap< String, Object> map = null;
            try {
                // The account comes from the request context; tenant feeds only the host's
                // property fallback.
                Account account = LoginAccountFactory.createInstanceByRequestContext(Optional.empty()).getAccount();
                StringBuilder  jsapi_ticket_url = new StringBuilder(getDDHost(account,tenant)).append("get_jsapi_ticket?access_token=");
                jsapi_ticket_url.append(accessToken);
                String data =HttpClientUtils.get(jsapi_ticket_url.toString());
                map = JSON.parseObject(data, HashMap.class);
            } catch (Exception e) {
                logger.error(e);
            }
            if (map == null) return null;

            if ("0".equals(map.get(ERRCODE).toString())) {
                //缓存起来,防止过度访问钉钉接口
                jsapi_ticket_Map.put(key, map.get("ticket").toString());
                // expires_in is parsed with Long.valueOf outside the try block, so a non-numeric
                // value makes this method throw NumberFormatException.
                jsapi_ticket_expires_Map.put(key, Long.valueOf(map.get("expires_in").toString()));
                jsapi_ticket_time_Map.put(key, System.currentTimeMillis());
                return map.get("ticket").toString();
            } else {
                // On a non-zero errcode nothing is cached, so the next call sends a new request.
                logger.error(map.get("errmsg").toString());
                return null;
            }
        }
    }

    /**
     * Same flow as the tenant-string overload, but the host comes from currentCenter and its own
     * tenant id, so currentCenter must be non-null.
     */
    public static String getJsapiTicket(String appKey,String accessToken, Account currentCenter){
        if(null==accessToken||accessToken.trim().isEmpty()){
            logger.info("error ::: accessToken is null !");
            return null;
        }
        long current_time = System.currentTimeMillis();
        String key = "JsapiTicket"+appKey;
        String jsapi_ticket = jsapi_ticket_Map.get(key);
        Long jsapi_ticket_expires = jsapi_ticket_expires_Map.get(key);
        Long jsapi_ticket_time= jsapi_ticket_time_Map.get(key);
        //以下判定缓存是否有效
        if(null!=jsapi_ticket&& (current_time- jsapi_ticket_time)/1000< jsapi_ticket_expires-30 ){
            logger.info("from cache get jsapi_ticket  ");
            return jsapi_ticket_Map.get(key);
        }
        // 无效的话重新请求
        synchronized(lockObj){

            HashMap< String, Object> map = null;
            try {

                StringBuilder  jsapi_ticket_url = new StringBuilder(getDDHost(currentCenter,currentCenter.getTenantId())).append("get_jsapi_ticket?access_token=");
                jsapi_ticket_url.append(accessToken);
                String data =HttpClientUtils.get(jsapi_ticket_url.toString());
                map = JSON.parseObject(data, HashMap.class);
            } catch (Exception e) {
                logger.error(e);
            }
            if (map == null) return null;

            if ("0".equals(map.get(ERRCODE).toString())) {
                //缓存起来,防止过度访问钉钉接口
                jsapi_ticket_Map.put(key, map.get("ticket").toString());
                jsapi_ticket_expires_Map.put(key, Long.valueOf(map.get("expires_in").toString()));
                jsapi_ticket_time_Map.put(key, System.currentTimeMillis());
                return map.get("ticket").toString();
            } else {
                logger.error(map.get("errmsg").toString());
                return null;
            }
        }
    }


    /**
     * 返回钉钉登录方式：使用员工手机号还是使用员工钉钉号
     * 默认为使用员工手机号
     * @param tenant
     * @return
     */
    public static String getLoginType(Account currentCenter,String tenant) {

        Map<String, Object> parameters = null;
        if(null != currentCenter){
            parameters = ParametersUtils.getCommonParameters(currentCenter);
        }
        // Precedence from lowest to highest: the default "mobile", then system property
        // "<tenant>_dingding_login_type", then the account's non-empty "logintype" parameter.
        // Example: property "A" with parameter "B" gives "B"; property "A" with parameter "" gives
        // "A".
        String loginType="mobile";
        String reurnType = System.getProperty(tenant + "_dingding_login_type");
        // Unlike the host lookup, an empty property string is not skipped and replaces the
        // default.
        if(null!=reurnType){
            loginType = reurnType;
        }


        // With a null account there are no parameters, so the property or the default decides.
        if(null == parameters){
            return loginType;
        }
        if(null != parameters.get(LOGIN_TYPE) && !("").equals(parameters.get(LOGIN_TYPE))){
            loginType =String.valueOf(parameters.get(LOGIN_TYPE));
        }

        return loginType;
    }


    /**
     * Returns the appsecret of the first enabled bos_dingding_config entry whose appkey matches.
     * It returns null when no entry exists or none is enabled. The result depends only on appKey.
     */
    public static String getAppSecret(String appKey, Account currentCenter) {
        DynamicObject[] load = loadAppData(appKey);

        if(null != load && load.length > 0){
            Optional<DynamicObject> enable = Arrays.stream(load).filter(v -> v.getBoolean("enable")).findFirst();
            if(enable.isPresent()){
                return enable.get().getString("appsecret");
            }
        }
        return null;
    }

    /**
     * An app with no config entries counts as enabled, and the result is false only when entries
     * exist and each has enable false. Example: two entries with one enabled give true; a single
     * disabled entry gives false.
     */
    public static boolean isDDEnable(String appKey){
        DynamicObject[] dynamicObjects = loadAppData(appKey);
        if(null == dynamicObjects || dynamicObjects.length < 1){
            return true;
        }
        Optional<DynamicObject> enable = Arrays.stream(dynamicObjects).filter(v -> v.getBoolean("enable")).findFirst();
        if(enable.isPresent()){
            return true;
        }
        return false;
    }

    /**
     * Loads only the appsecret and enable fields of entries whose appkey equals appKey. Both
     * callers handle a null or empty result.
     */
    private static DynamicObject[] loadAppData(String appKey) {
        DynamicObject[] load =  BusinessDataServiceHelper.load("bos_dingding_config", "appsecret,enable", new QFilter[]{new QFilter("appkey", "=", appKey)});
        return load;
    }


    /**
     * Returns "" when mobile is empty, the bare number when the state is blank or "86", and
     * otherwise state + "-" + mobile.
     */
    public static  String getMobileAndState(Map<String, Object> result){

        if(ObjectUtils.isEmpty(result.get("mobile"))){
            return "";
        }
        String state = getStateCode(result);
        String mobile=result.get("mobile").toString();
        if(org.apache.commons.lang3.StringUtils.isBlank(state)||"86".equals(state)){
            return mobile;
        }
        return state+"-"+mobile;
    }

    /**
     * Checks three spellings in a fixed order, "state_code", "stateCode", then "statecode". It
     * returns the first non-empty one as a string, or null when none is present.
     */
    private static String getStateCode(Map<String, Object> result) {
        if(!ObjectUtils.isEmpty(result.get("state_code"))){
            return result.get("state_code").toString();
        }
        if(!ObjectUtils.isEmpty(result.get("stateCode"))){
            return result.get("stateCode").toString();
        }
        if(!ObjectUtils.isEmpty(result.get("statecode"))){
            return result.get("statecode").toString();
        }
        return null;
    }


}
