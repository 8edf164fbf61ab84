/*
 * Finds or creates a group chat on a remote instant-messaging service for a set of users, using
 * HTTP JSON calls against a host read once from a system property. The access-token path loads eid
 * and secrets from app parameters or the database and exchanges them for a token. It then looks up
 * a group id cached under a key built from the sorted member ids. If none is cached it creates a
 * group; otherwise it asks the service for the current members and adds any missing ones. The
 * ticket path instead encrypts a per-user key with the tenant's private key, caches it, trades it
 * for a ticket, and creates groups or adds users with that ticket. Group ids are stored through
 * CacheLoginData after a successful create so that later calls with the same member set reuse
 * them.
 */
package kd.bos.login.yunzhijia;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.security.Key;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.EncryptUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ObjectUtils;

/*
 * 所有云之家群聊相关的逻辑都在该类中执行。
 */
public class YunzhijiaUtils {

    /**
     * System property name that can override the ticket-path group-create path; it is checked both
     * in the static block and before every ticket-path create.
     */
    private static final String YUN_ZHI_JIA_CREATE_GROUP_URL = "YunZhiJiaCreateGroupURL";
    private static final String USER_NAME = "userName";
    private static final String APPLICATION_JSON = "application/json";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String GROUP_ID = "groupId";
    private static final String CURRENT_UID = "currentUid";
    private static final String SUCCESS = "success";
    private static final String CREATED = "created";
    private static final String USER_IDS = "userIds";
    private static final String GROUP_NAME = "groupName";

    private static Log logger = LogFactory.getLog(YunzhijiaUtils.class);
    /**
     * Every request URL in this class starts with this host, which is assigned only in the static
     * block.
     */
    private static String YUNZHIJIA_HOST = "";

    public static final String IMSDK_TICKET_GET = "/imsdk/getTicket.do";
    public static final String IMSDK_GROUP_GET = "/imsdk/group/list.do";
    /**
     * Not final because the static block and each ticket-path create may replace it with the value
     * of the YunZhiJiaCreateGroupURL property.
     */
    public static String IMSDK_GROUP_CREATE = "/imsdk/open/group/create.do";
    public static final String IMSDK_GROUP_ADDUSER = "/imsdk/open/group/addUser.do";

    /**
     * Each of these paths ends with "accessToken=", so callers append the token string directly to
     * form the full URL.
     */
    private static final String API_GROUP_CREATE = "/gateway/xtinterface/group/createGroup?accessToken=";
    private static final String API_THEME_URL = "/gateway/xtinterface/banner/create?accessToken=";
    private static final String API_GROUP_USERS = "/gateway/xtinterface/group/groupUsers?accessToken=";
    private static final String API_GROUP_ADD_USERS = "/gateway/xtinterface/group/addGroupUser?accessToken=";
    private static final String API_TOKEN_URL = "/gateway/oauth2/token/getAccessToken";

    /**
     * Lookup keys for parameter data held in the local and distributed caches; only the two cache
     * readers below use them.
     */
    private static final String CACHE_OUTER_KEY = "app.83bfebc8000037ac";
    private static final String LOCAL_CACHE_APP_INNER_KEY = "151000000";
    private static final String REDIS_CACHE_APP_INNER_KEY = "15.100000.0";
    private static final String ROOT_CACHE_FORMAT_KEY = "%s.SYSTEM_PARAMETER";
    private static final String LOCAL_CACHE_REGION = "PARAMETER";

    static {
        // Runs once at class load, so a later change to this property does not affect the host.
        YUNZHIJIA_HOST = System.getProperty("YunZhiJiaAppHost");
        // The override is applied only when the property is set and not blank; otherwise the
        // built-in create path stays.
        if (null != System.getProperty("YunZhiJiaCreateGroupURL") && System.getProperty("YunZhiJiaCreateGroupURL").trim().length() > 0) {
            IMSDK_GROUP_CREATE = System.getProperty("YunZhiJiaCreateGroupURL");
        }
    }


    /**
     * Token-based entry point that returns a map with groupId and created, or an empty map when
     * chatUsers is empty or no token can be obtained. Each openId value may hold several
     * comma-separated ids: entries "u1,u2" and "u3" give openIds [u1, u2, u3]. businessKey and
     * assignGroupOwner are overwritten on every pass, so the values from the last entry decide the
     * cache key.
     */
    public Map<String, Object> getImGroupIdByOpenIds(Map<String, String> user, List<Map<String, String>> chatUsers) {
        logger.info("@Yunzhijiachat:开始调用getImGroupIdByOpenIds。");
        if (chatUsers == null || chatUsers.isEmpty()) {
            return Collections.emptyMap();
        }
        String businessKey = StringUtils.getEmpty();
        Boolean assignGroupOwner = true;
        Set<Object> userNames = new HashSet<>(16);
        List<String> openIds = new ArrayList<>(10);
        for (Map<String, String> mp : chatUsers) {
            List<String> ids = Arrays.asList(org.apache.commons.lang.StringUtils.split(mp.get("openId"), ','));
            openIds.addAll(ids);
            userNames.add(mp.get("userName"));
            businessKey = mp.get("businessKey");
            assignGroupOwner = Boolean.parseBoolean(mp.get("assignGroupOwner"));
        }
        // This path keys the cache by the current user's openId, while the ticket path below uses
        // the user id, so groups cached by one path are not found by the other.
        String tenantId = RequestContext.get().getTenantId();
        String currUserOpenId = RequestContext.get().getUserOpenId();

        String erpCachedGroupType = getErpCachedGroupType(tenantId, currUserOpenId, openIds, businessKey, assignGroupOwner);
        Map<String, String> cachedErpChatGroup = CacheLoginData.getCache(erpCachedGroupType);
        // A cache miss creates a new group. A hit is not trusted as is: checkGroupValidity
        // confirms with the service that the group still exists and has all the members.
        if (cachedErpChatGroup == null || cachedErpChatGroup.size() == 0) {
            logger.info("@Yunzhijiachat:群组不存在，重新创建...");
            return createYzjChatGroup(openIds, userNames, erpCachedGroupType, user);
        } else {
            logger.info("@Yunzhijiachat:成功从云ERP缓存中获取群组。");
            return checkGroupValidity(user, userNames, openIds, erpCachedGroupType, cachedErpChatGroup);
        }

    }


    /**
     * Posts a theme banner to a group using a freshly fetched access token. For businessType "wf"
     * it returns early once this account and group are marked in cache. The mark is written only
     * after a successful response, so a failed post is retried on the next call.
     */
    public void setYzjChatGroupTheme(String groupId, Map<String, Object> params) {
        //流程消息每个群只添加一次
        Object businessType = params.get("businessType");
        if ("wf".equals(String.valueOf(businessType))) {
            if ("true".equals(CacheLoginData.getAttribute(RequestContext.get().getAccountId() + "_YzjChatGroupTheme_", groupId))) {
                return;
            }
        }

        Map<String, String> header = new HashMap<>();
        header.put(CONTENT_TYPE, APPLICATION_JSON);
        String accessToken = getAccessToken();

        if (StringUtils.isEmpty(accessToken)) {
            return;
        }

        Map<String, Object> executeParams = new HashMap<>(3);
        executeParams.put(GROUP_ID, groupId);
        executeParams.put(CURRENT_UID, RequestContext.get().getUserOpenId());
        // ThemeParam reads title and content unconditionally, so params must contain both.
        ThemeParam param = new ThemeParam(params);
        executeParams.put("params", param);
        String themeUrl = YUNZHIJIA_HOST + API_THEME_URL + accessToken;
        try {
            logger.info(JSON.toJSONString(executeParams));
            // The request body nests the theme fields under "params" beside groupId and
            // currentUid, where currentUid is the current user's openId.
            String themeResp = HttpClientUtils.postjson(themeUrl, header, JSON.toJSONString(executeParams));
            if (StringUtils.isEmpty(themeResp)) {
                logger.error("添加云之家群组主题失败.");
                return;
            }
            // The cache entry written after this check lasts 86400 * 7 = 604800 seconds.
            JSONObject respJson = JSON.parseObject(themeResp);
            if (!respJson.getBoolean(SUCCESS)) {
                logger.error("添加云之家群组主题失败,失败原因：" + respJson.getString("error"));
                return;
            }
            // 写入缓存，7天
            CacheLoginData.setAttribute(RequestContext.get().getAccountId() + "_YzjChatGroupTheme_", groupId, "true", 86400 * 7);
        } catch (IOException e) {
            // Only IOException is caught here; runtime failures, such as a response that is not
            // valid JSON, reach the caller.
            logger.error("设置云之家聊天群组主题失败,接口地址为【" + themeUrl + "】，群组id为【" + groupId + "】.", e);
        }
    }


    /**
     * Validates a cached group against the service. An empty member list covers both a dissolved
     * group and a failed lookup, and in either case a new group is created. Otherwise only the
     * missing ids are added. If adding fails, a new group is created, and the new id overwrites
     * the cache entry under the same key.
     */
    private Map<String, Object> checkGroupValidity(Map<String, String> user, Set<Object> userNames, List<String> openIds, String erpCachedGroupType,
                                                   Map<String, String> cachedErpChatGroup) {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            logger.error("@checkGroupValidity：从云之家获取token为空...");
            return Collections.emptyMap();
        }
        String groupId = cachedErpChatGroup.get(GROUP_ID);
        List<String> members = getGroupMembers(accessToken, groupId);
        if (null == members || members.isEmpty()) {
            logger.info("群组已经解散，重新创建。");
            return createYzjChatGroup(accessToken, openIds, userNames, erpCachedGroupType, user);
        } else {
            // created=false tells the caller the group already existed, even when members were
            // just added to it.
            Map<String, Object> groupInfo = new HashMap<>(2);
            groupInfo.put(GROUP_ID, groupId);
            groupInfo.put(CREATED, false);
            List<String> notExistMembers = getNotExistMembers(members, user, openIds);
            if (notExistMembers.isEmpty()) {
                logger.info("无新成员加入，直接返回当前群组信息.");
                return groupInfo;
            }
            try {
                logger.info("有群成员退出群组或者有新成员加入，需要重新添加成员。");
                // The first listed member is sent as the acting user, so the add works when the
                // current user has left the group.
                addNewMemberToGroup(accessToken, groupId, notExistMembers, members.get(0));
                return groupInfo;
            } catch (Exception e) {
                logger.error("添加新成员失败，成员id为【" + JSON.toJSONString(members) + "】，当前用户信息为【" + JSON.toJSONString(user) + "】，群组id为："
                        + groupId + "，重建群组...", e);
                return createYzjChatGroup(accessToken, openIds, userNames, erpCachedGroupType, user);
            }
        }

    }

    /**
     * Any failure, including a response whose success flag is false, becomes a KDException.
     * checkGroupValidity catches it and rebuilds the group.
     */
    private void addNewMemberToGroup(String accessToken, String groupId, List<String> members, String memberId) {
        try {
            Map<String, String> header = new HashMap<>(1);
            header.put(CONTENT_TYPE, APPLICATION_JSON);
            Map<String, Object> params = new HashMap<>(3);
            params.put(CURRENT_UID, memberId);
            params.put(GROUP_ID, groupId);
            params.put(USER_IDS, members);
            String addUsersUrl = YUNZHIJIA_HOST + API_GROUP_ADD_USERS + accessToken;
            String result = HttpClientUtils.postjson(addUsersUrl, header, JSON.toJSONString(params));
            JSONObject json = JSON.parseObject(result);
            if (!json.getBoolean(SUCCESS)) {
                throw new Exception("addNewMemberToGroup fail,【" + json.getString("error") + "】");
            }
        } catch (Exception e) {
            throw new KDException(LoginErrorCode.loginBizException, e.getMessage());
        }
    }


    /**
     * Returns the wanted ids that are not in the group, where the wanted ids are openIds plus the
     * current user's userOpenId from the user map. Example: members [a, b], openIds [a, c] and
     * current user d give [c, d]. A duplicate in openIds that is absent from the group is returned
     * twice.
     */
    private List<String> getNotExistMembers(List<String> memberArr, Map<String, String> user, List<String> openIds) {
        List<String> ids = new ArrayList<>(openIds);
        String curUserOpenId = user.get("userOpenId");
        ids.add(curUserOpenId);
        List<String> notExistMembers = new ArrayList<>(ids.size());
        for (String openId : ids) {
            if (memberArr.contains(openId)) {
                continue;
            }
            notExistMembers.add(openId);
        }
        return notExistMembers;
    }

    /**
     * Returns the participantIds of the group. The result is an empty list when the request
     * throws, when success is false, or when data is missing, and callers treat an empty list as a
     * dissolved group.
     */
    private List<String> getGroupMembers(String accessToken, String groupId) {
        Map<String, Object> executeParams = new HashMap<>(3);
        executeParams.put(GROUP_ID, groupId);
        executeParams.put(CURRENT_UID, RequestContext.get().getUserOpenId());
        String groupUsersUrl = YUNZHIJIA_HOST + API_GROUP_USERS + accessToken;
        try {
            Map<String, String> header = new HashMap<>(1);
            header.put(CONTENT_TYPE, APPLICATION_JSON);
            String result = HttpClientUtils.postjson(groupUsersUrl, header, JSON.toJSONString(executeParams));
            JSONObject json = JSON.parseObject(result);
            if (json.getBoolean(SUCCESS)) {
                JSONObject data = json.getJSONObject("data");
                if (null == data) {
                    return Collections.emptyList();
                }
                JSONArray members = data.getJSONArray("participantIds");
                // Serializing the JSONArray and parsing it again as String turns it into a plain
                // List<String>.
                return JSON.parseArray(JSON.toJSONString(members), String.class);
            }
        } catch (Exception e) {
            logger.error("获取群组失败，群组id为【" + groupId + "】,默认当成已经解散处理,需要重新创建群组...", e);
        }
        return Collections.emptyList();
    }


    /**
     * Overload that first obtains a token and returns an empty map when none is available.
     */
    private Map<String, Object> createYzjChatGroup(List<String> openIds, Set<Object> userNames,
                                                   String erpCachedGroupType, Map<String, String> user) {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            logger.error("创建群组时从云之家获取token为空，无法创建...");
            return Collections.emptyMap();
        }
        return createYzjChatGroup(accessToken, openIds, userNames, erpCachedGroupType, user);
    }

    /**
     * Creates a group and caches its id under erpCachedGroupType. It returns an empty map when the
     * request throws, success is false, data is missing, or no groupId comes back, so callers must
     * check for groupId.
     */
    private Map<String, Object> createYzjChatGroup(String accessToken, List<String> openIds, Set<Object> userNames,
                                                   String erpCachedGroupType, Map<String, String> user) {
        String createGroupUrl = YUNZHIJIA_HOST + API_GROUP_CREATE + accessToken;
        Map<String, Object> params = new HashMap<>(3);
        params.put(CURRENT_UID, RequestContext.get().getUserOpenId());
        params.put(USER_IDS, openIds);
        // A groupName supplied in the user map wins over the joined participant names.
        if (user != null && user.size() > 0 && user.get(GROUP_NAME) != null) {
            params.put(GROUP_NAME, user.get(GROUP_NAME));
        } else {
            // userNames is a HashSet, so duplicate names appear once and the order is not fixed:
            // {Li, Wang} may give "Li,Wang" or "Wang,Li". If the joined name is empty, no
            // groupName is sent.
            String groupName = org.apache.commons.lang.StringUtils.join(userNames.toArray(), ",");
            if (StringUtils.isNotEmpty(groupName)) {
                params.put(GROUP_NAME, groupName);
            }
        }
        Map<String, Object> groupInfo = new HashMap<>(2);
        try {
            Map<String, String> header = new HashMap<>(1);
            header.put(CONTENT_TYPE, APPLICATION_JSON);
            String result = HttpClientUtils.postjson(createGroupUrl, header, JSON.toJSONString(params));
            JSONObject json = JSON.parseObject(result);
            JSONObject data = json.getJSONObject("data");
            // Both the success flag and a data object are needed before the groupId is read.
            if (json.getBoolean(SUCCESS) && null != data) {
                String groupId = data.getString(GROUP_ID);
                if (StringUtils.isNotEmpty(groupId)) {
                    logger.info("@Yunzhijiachat:成功在云之家中创建群组。");
                    Map<String, String> mp = new HashMap<>(1);
                    mp.put(GROUP_ID, groupId);
                    CacheLoginData.setAttributes(erpCachedGroupType, mp);
                    groupInfo.put(CREATED, true);
                    groupInfo.put(GROUP_ID, groupId);
                } else {
                    logger.error("@Yunzhijiachat:在云之家中创建群组失败");
                }
            }
        } catch (Exception e) {
            logger.error(String.format("创建群组失败接口路径为【%s】,请求参数为【%s】", createGroupUrl, JSON.toJSONString(params)), e);
        }
        return groupInfo;
    }

    /**
     * Builds the cache key from the member ids plus the current user, sorted, so the order of
     * participants does not matter. Example: openIds [c, a] with current user b give "a,b,c".
     * Duplicates are kept, so [a, a] and [a] produce different keys.
     */
    private String getErpCachedGroupType(String tenantId, String curUserId, List<String> openIds, String businessKey, Boolean assignGroupOwner) {
        List<String> ids = new ArrayList<>(openIds);
        ids.add(curUserId);
        Collections.sort(ids);
        String groupKey = org.apache.commons.lang.StringUtils.join(ids.toArray(), ",");
        return CacheLoginData.getType4ImsdkGroup(tenantId, curUserId, groupKey, businessKey, assignGroupOwner);
    }

    /**
     * Exchanges the eid and secret for an access token. It returns an empty string on every
     * failure, including the IllegalArgumentException from getTokenParam when no valid
     * configuration exists, so callers test for empty instead of catching.
     */
    private String getAccessToken() {
        String tokenUrl = YUNZHIJIA_HOST + API_TOKEN_URL;
        TokenParam tokenParam = null;
        try {
            tokenParam = getTokenParam();
            Map<String, String> header = new HashMap<>(1);
            header.put(CONTENT_TYPE, APPLICATION_JSON);
            String tokenResp = HttpClientUtils.postjson(tokenUrl, header, JSONUtils.toString(tokenParam));
            if (StringUtils.isEmpty(tokenResp)) {
                logger.error("添加云之家群组主题时获取token信息返回值为空");
                return StringUtils.getEmpty();
            }
            JSONObject tokenJson = JSON.parseObject(tokenResp);

            JSONObject data = tokenJson.getJSONObject("data");
            if (!tokenJson.getBoolean(SUCCESS) || null == data) {
                logger.error("添加云之家群组主题时无法获取token信息");
                return StringUtils.getEmpty();
            }
            return data.getString("accessToken");
        } catch (Exception e) {
            logger.error("调用获取token信息接口失败，接口地址为【" + tokenUrl + "】,参数信息为【"
                    + (tokenParam == null ? null : tokenParam.getEid()) + "】,", e);
            return StringUtils.getEmpty();
        }
    }

    /**
     * A new TokenParam is built on each call so its timestamp is the time of this request.
     */
    private TokenParam getTokenParam() {
        JSONObject systemParam = getSystemParam();
        if (Objects.isNull(systemParam)) {
            throw new IllegalArgumentException("eid or imsecret is not config");
        }
        String eid = systemParam.getString("eid");
        String secret = systemParam.getString("imservicekey");
        return new TokenParam(secret, eid);
    }

    /**
     * Looks first at the app parameters from the parameter service, but only when a request
     * context with an account id exists. If those are absent, fail validation or throw while
     * parsing, it falls back to the database row.
     */
    private static JSONObject getSystemParam() {
        Map<String, Object> mapParameter = new HashMap<>(8);
        if (RequestContext.get() != null && StringUtils.isNotEmpty(RequestContext.get().getAccountId())) {
            AppParam appParam = new AppParam();
            appParam.setAppId("83bfebc8000037ac");
            appParam.setOrgId(ParameterOrgUtils.getParamRootOrgId());
            mapParameter = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        }
        if (!ObjectUtils.isEmpty(mapParameter)) {
            try {
                // The parameter map is serialized to a JSON string so that getSystemParam(String)
                // can check it for eid, imservicekey and an integrated key.
                JSONObject appSystemParam = getSystemParam(JSONUtils.toString(mapParameter));
                if (appSystemParam != null) {
                    return appSystemParam;
                }
            } catch (Exception e) {
                logger.info("getSystemParamFromDB", e);
            }
        }
        logger.info("getSystemParamFromDB from db");
        return getSystemParamFromDB();
    }

    /**
     * Reads the configuration from a per-account local memory cache that this call creates if
     * needed, with a 12 * 60 * 60 = 43200 second timeout and a size limit of 10000. The value is a
     * nested map: the outer key selects a map, and the inner key selects this app's configuration.
     * It returns null when either level is missing.
     */
    private static JSONObject getSystemParamFromLocalCache(String acctId) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(12 * 60 * 60);
        info.setMaxMemSize(10000);
        LocalMemoryCache localCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(acctId, "SYSTEM_PARAMETER", info);
        Object cacheData = localCache.get(String.format(CACHE_OUTER_KEY));
        if (Objects.isNull(cacheData)) {
            return null;
        }
        Object cache = ((Map<String, String>) cacheData).get(String.format(LOCAL_CACHE_APP_INNER_KEY));
        if (Objects.isNull(cache)) {
            return null;
        }
        return getSystemParam(JSON.toJSONString(cache));
    }

    /**
     * Reads the configuration from the distributed PARAMETER cache under the root key
     * "<acctId>.SYSTEM_PARAMETER" and the field CACHE_OUTER_KEY. The stored JSON holds this app's
     * configuration as a string under REDIS_CACHE_APP_INNER_KEY. It returns null when either level
     * is empty.
     */
    private static JSONObject getSystemParamFromRedisCache(String acctId) {
        String rootCacheKey = String.format(ROOT_CACHE_FORMAT_KEY, acctId);
        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("PARAMETER", new DistributeCacheHAPolicy(true, true));
        String cacheData = (String) redisCache.get(rootCacheKey, CACHE_OUTER_KEY);
        if (StringUtils.isEmpty(cacheData)) {
            return null;
        }
        cacheData = JSON.parseObject(cacheData).
                getString(REDIS_CACHE_APP_INNER_KEY);
        if (StringUtils.isEmpty(cacheData)) {
            return null;
        }
        return getSystemParam(cacheData);
    }

    /**
     * Only the fdata column of the first matching row is used; with no rows, the empty string is
     * passed on for parsing.
     */
    private static JSONObject getSystemParamFromDB() {
        String sql = "SELECT p.fdata FROM t_bas_sysparameter p JOIN t_bas_sysparaconsole c ON p.FPARAMID = c.FID " +
                "WHERE  p.FVIEWTYPEID = '15' and p.FSUBSYSTEM = 'application/SYS/base' and c.FFORMID = 'bos_base_parameter'";
        String selectResult = DB.query(DBRoute.basedata, sql, (ResultSet rs) -> {
            String result = StringUtils.getEmpty();
            if (rs.next()) {
                result = rs.getString(1);
            }
            return result;
        });
        return getSystemParam(selectResult);
    }

    /**
     * Returns the parsed configuration only when eid, imservicekey and the integrated key are all
     * non-empty; otherwise it returns null, and getSystemParam() then falls back to the database.
     */
    private static JSONObject getSystemParam(String config) {
        JSONObject json = JSON.parseObject(config);
        String eid = json.getString("eid");
        String secret = json.getString("imservicekey");
        String yzjKey = getIntegratedKey(json);
        if (StringUtils.isEmpty(eid) || StringUtils.isEmpty(yzjKey) || StringUtils.isEmpty(secret)) {
            return null;
        }
        return json;
    }


    /**
     * Ticket-based entry point. Unlike the token path, each openId is taken as a single id, the
     * cache key uses the user id, and a cached group is returned without asking the service
     * whether it still exists. It returns an empty map when there are no chat users or no ticket.
     */
    public Map<String, Object> getImGroupIdByOpenIds(
            List<Map<String, String>> chatUsers) {
        logger.info("@Yunzhijiachat:开始调用getImGroupIdByOpenIds。");
        Map<String, Object> groupInfo = new HashMap<>(2);
        if (chatUsers == null || chatUsers.size() == 0) {
            return groupInfo;// empty Map
        }

        logger.info("@Yunzhijiachat:准备获取tenantId");
        String tenantId = RequestContext.get().getTenantId();
        logger.info("@Yunzhijiachat:获取tenantId=" + tenantId);
        String curUserId = RequestContext.get().getUserId();
        logger.info("@Yunzhijiachat:获取curUserId=" + curUserId);
        String curUserName = RequestContext.get().getUserName();
        logger.info("@Yunzhijiachat:获取curUserName=" + curUserName);
        String curUserOpenId = RequestContext.get().getUserOpenId();
        logger.info("@Yunzhijiachat:获取curUserOpenId=" + curUserOpenId);

        logger.info("@Yunzhijiachat:开始获取ticket");
        String imsdkTicket = getImsdkTicket(tenantId, curUserId, curUserOpenId);
        logger.info("@Yunzhijiachat:获取imsdkTicket=" + imsdkTicket);
        // get ticket fail
        if (StringUtils.isEmpty(imsdkTicket)) {
            //获取ticket失败
            logger.warn("@Yunzhijiachat:无法从云之家获取imsdk的ticket。");
            return groupInfo;// empty Map
        } else {
            logger.info("@Yunzhijiachat:成功从云之家获取imsdk的ticket。");
            List<String> openIds = new ArrayList<>(10);
            Set<Object> userNames = new HashSet<>(16);
            String businessKey = StringUtils.getEmpty();
            Boolean assignGroupOwner = true;
            for (Map<String, String> mp : chatUsers) {
                openIds.add(mp.get("openId"));
                userNames.add(mp.get("userName"));
                businessKey = mp.get("businessKey");
                assignGroupOwner = Boolean.parseBoolean(mp.get("assignGroupOwner"));
            }
            //检查本地是否有ERP缓存过的群组
            String erpCachedGroupType = getErpCachedGroupType(tenantId, curUserId, openIds, businessKey, assignGroupOwner);
            Map<String, String> cachedErpChatGroup = CacheLoginData.getCache(erpCachedGroupType);
            if (cachedErpChatGroup == null || cachedErpChatGroup.size() == 0) {
                String destGroupId = "";
                try {
                    // An exception from the create call is logged and treated the same as an empty
                    // group id, so this method does not throw for a failed create.
                    destGroupId = createYzjChatGroup(imsdkTicket, openIds, userNames);
                } catch (Exception e) {
                    logger.error("@Yunzhijiachat:在云之家中创建群组失败。");
                }
                if (!StringUtils.isEmpty(destGroupId)) {
                    logger.info("@Yunzhijiachat:成功在云之家中创建群组。");
                    //将创建的GROUP加到缓存中
                    Map<String, String> mp = new HashMap<>(1);
                    mp.put(GROUP_ID, destGroupId);
                    CacheLoginData.setAttributes(erpCachedGroupType, mp);

                    //将群组ID返回去
                    groupInfo.put(GROUP_ID, destGroupId);
                    groupInfo.put(CREATED, true);
                } else {
                    logger.warn("@Yunzhijiachat:在云之家中创建群组失败，详细：" + destGroupId);
                }
            } else {
                logger.info("@Yunzhijiachat:成功从云ERP缓存中获取群组。");
                groupInfo.put(GROUP_ID, cachedErpChatGroup.get(GROUP_ID));
                groupInfo.put(CREATED, false);
            }
            logger.info("@Yunzhijiachat:完成调用getImGroupIdByOpenIds。");
            return groupInfo;
        }
    }

    /**
     * Sends a GET request with the cached Eid and KeyData to obtain a ticket, rebuilding the
     * cached key first when it is missing or has no Eid. It returns the data field when the
     * response reports success. Any exception is logged at info level and results in an empty
     * string.
     */
    public String getImsdkTicket(String tenantId, String userId, String openId) {
        String url = YUNZHIJIA_HOST + IMSDK_TICKET_GET;
        try {
            String ctEkey = CacheLoginData.getType4UserImsdkKeyData(tenantId, userId);
            logger.info("@getImsdkTicket:获取ctEkey=" + ctEkey);
            Map<String, String> mpEkey = CacheLoginData.getCache(ctEkey);
            logger.info("@getImsdkTicket:获取mpEkey完成=" + mpEkey);
            if (mpEkey == null || mpEkey.size() == 0 || !mpEkey.containsKey("Eid")) {
                logger.info("@getImsdkTicket:重新生成rebuildIMSDKKey" + mpEkey);
                // rebuildIMSDKKey writes the cache, so the map must be read again before its
                // values are used.
                rebuildIMSDKKey(tenantId, userId, openId);
                mpEkey = CacheLoginData.getCache(ctEkey);
            }
            Map<String, Object> para = new HashMap<>(2);
            para.put("eid", mpEkey.get("Eid"));
            para.put("data", mpEkey.get("KeyData"));
            logger.info("@getImsdkTicket:开始获取UserKeyData" + mpEkey.get("UserKeyData"));
            logger.info("@getImsdkTicket:开始获取sTicket");
            String sTicket = HttpClientUtils.get(url, para);
            logger.info("@getImsdkTicket:获取sTicket=" + sTicket);
            if (StringUtils.isNotEmpty(sTicket)) {
                Map<String, Object> mpTicket = JSONUtils.cast(sTicket,
                        HashMap.class);
                // The success value is cast to Boolean, so the response must contain it.
                if (mpTicket != null && (Boolean) mpTicket.get(SUCCESS)) {
                    return mpTicket.get("data").toString();
                }
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
        return StringUtils.getEmpty();
    }

    /**
     * Joins the distinct participant names into the group name and delegates to the static create.
     */
    @SuppressWarnings("unchecked")
    private String createYzjChatGroup(String imsdkTicket,
                                       List<String> openIds, Set<Object> userNames) throws Exception {
        // 群组名称
        String sNewGroupName = org.apache.commons.lang.StringUtils.join(userNames.toArray(), ",");
        return createYzjChatGroup(imsdkTicket, openIds, sNewGroupName);
    }

    /**
     * Creates a group with the ticket and returns its id, or "" when the response is empty or
     * unsuccessful. An IOException becomes a KDException carrying a localized message.
     */
    private static String createYzjChatGroup(String imsdkTicket,
                                              List<String> openIds, String groupName) {
        String groupId = "";
        @SuppressWarnings("unchecked")
        Map<String, String> mpHeader = new HashMap();
        mpHeader.put(CONTENT_TYPE, APPLICATION_JSON);
        Map<String, Object> mpJson = new HashMap<>(3);
        mpJson.put(USER_IDS, openIds);
        mpJson.put(GROUP_NAME, groupName);
        // 组成员只有一个用户的，强制走多人群组流程
        if (openIds.size() == 1) {
            mpJson.put("forceMultiGroup", true);
        }
        try {
            String jsonPara = JSONUtils.toString(mpJson);
            // Re-reading the property here lets a value set after class load take effect for
            // ticket-path creates, and it also updates the shared static field.
            if (null != System.getProperty(YUN_ZHI_JIA_CREATE_GROUP_URL) && System.getProperty(YUN_ZHI_JIA_CREATE_GROUP_URL).trim().length() > 0) {
                IMSDK_GROUP_CREATE = System.getProperty(YUN_ZHI_JIA_CREATE_GROUP_URL);
            }
            String url = YUNZHIJIA_HOST + IMSDK_GROUP_CREATE + "?ticket=" + imsdkTicket;
            logger.info("create group url : " + url);
            logger.info("params: " + jsonPara);
            String newGroup = HttpClientUtils.postjson(url, mpHeader, jsonPara);
            logger.info("调用云之家接口返回结果: " + newGroup);
            if (StringUtils.isEmpty(newGroup)) {
                logger.error(jsonPara + "：创建云之家群组失败：接口返回信息为空");
                return groupId;
            }

            Map<String, Object> data = JSONUtils.cast(newGroup, HashMap.class);
            if (data != null && (boolean) data.get(SUCCESS) && data.get("data") != null) {
                Map<String, Object> dest = (Map<String, Object>) data.get("data");
                groupId = dest.get(GROUP_ID).toString();
            }
        } catch (IOException e) {
            logger.error(e);
            throw new KDException(LoginErrorCode.loginBizException,
                    ResManager.loadKDString("创建云之家聊天组失败。%s", "YunzhijiaUtils_0", "bos-login", e.getMessage()));
        }
        return groupId;
    }

    /**
     * 添加新成员到群组中
     *
     * @param user    当前用户信息
     * @param openIds 新成员openId
     * @param groupId 群组Id
     * @return 结果
     */
    public Boolean addUserToChatGroup(Map<String, String> user, List<String> openIds, String groupId) {
        // Gets the ticket from the tenantId, userId and userOpenId entries of the user map, not
        // from the request context. It returns true only when the response reports success and
        // carries data. An IOException becomes a KDException; other failures end in false or
        // propagate.
        String imsdkTicket = getImSdkTicket(user);
        @SuppressWarnings("unchecked")
        Map<String, String> mpHeader = new HashMap<>(1);
        mpHeader.put(CONTENT_TYPE, APPLICATION_JSON);
        Map<String, Object> mpJson = new HashMap<>(2);
        mpJson.put(USER_IDS, openIds);
        mpJson.put(GROUP_ID, groupId);
        try {
            String jsonPara = JSONUtils.toString(mpJson);
            logger.info("@addUserToChatGroup:开始添加新成员到群组中");
            String result = HttpClientUtils.postjson(
                    YUNZHIJIA_HOST + IMSDK_GROUP_ADDUSER + "?ticket=" + imsdkTicket, mpHeader, jsonPara);
            JSONObject json = JSON.parseObject(result);
            if (null != json && json.getBoolean(SUCCESS)) {
                return json.get("data") != null;
            }
        } catch (IOException e) {
            logger.error(e);
            throw new KDException(LoginErrorCode.loginBizException,
                    ResManager.loadKDString("添加人员到聊天群组失败。%s", "YunzhijiaUtils_1", "bos-login", e.getMessage()));
        }
        return false;
    }

    private String getImSdkTicket(Map<String, String> user) {
        logger.info("@Yunzhijiachat:准备获取tenantId");
        String tenantId = user.get("tenantId");
        logger.info("@Yunzhijiachat:获取tenantId=" + tenantId);
        String curUserId = user.get("userId");
        logger.info("@Yunzhijiachat:获取curUserId=" + curUserId);
        String curUserName = user.get("userName");
        logger.info("@Yunzhijiachat:获取curUserName=" + curUserName);
        String curUserOpenid = user.get("userOpenId");
        logger.info("@Yunzhijiachat:获取curUserOpenid=" + curUserOpenid);
        logger.info("@Yunzhijiachat:开始获取Ticket");
        return getImsdkTicket(tenantId, curUserId, curUserOpenid);
    }

    /**
     * Builds a JSON payload that carries the openId and encrypts it with the private key restored
     * from the Base64 integrated key. It caches Eid and the encrypted KeyData under the user's
     * IMSDK key entry for getImsdkTicket. If the key cannot be restored or the encryption fails,
     * it logs and leaves the cache unchanged.
     */
    public static void rebuildIMSDKKey(String tenantId, String userId, String openId) {
        String sKeyData = StringUtils.getEmpty();
        String sEid = StringUtils.getEmpty();
        JSONObject systemParam = getSystemParam();
        if (!Objects.isNull(systemParam)) {
            sEid = systemParam.getString("eid");
            sKeyData = getIntegratedKey(systemParam);
        }
        byte[] keyByte = Base64.decodeBase64(sKeyData);
        String sIMSdkKey = "";
        Key privateKey = null;
        String sYzjPara = java.lang.String.format("{\"privatevalue\":\"%s\",\"flag\":\"0\",\"bizNo\":\"NEXTCLOUDERP\"}", openId);
        try {
            privateKey = EncryptUtils.restorePrivateKey(keyByte);
            sIMSdkKey = EncryptUtils.encryptWithEncodeBase64UTF8(sYzjPara, privateKey);
        } catch (Exception e) {
            logger.error("获取用租户的KeyFile失败，导致无法无法调用云之家即时通讯组件。");
            return;
        }
        Map<String, String> mpKey = new HashMap<>();
        mpKey.put("Eid", sEid);
        mpKey.put("KeyData", sIMSdkKey);
        String ctKeyData = CacheLoginData.getType4UserImsdkKeyData(tenantId, userId);

        CacheLoginData.setAttributes(ctKeyData, mpKey);
    }

    /**
     * The same key serves getSystemParam(String) as a required field and rebuildIMSDKKey as the
     * private-key material.
     */
    private static String getIntegratedKey(JSONObject systemParam) {
        // 优先使用yzjkey，为空时使用yzjsecret
        String yzjKey = systemParam.getString("yzjkey");
        if (StringUtils.isEmpty(yzjKey)) {
            yzjKey = systemParam.getString("yzjsecret");
        }
        return yzjKey;
    }

    /**
     * Body of the banner request, serialized by fastjson through its getters into the "params"
     * field; optional fields stay null when absent from the input map.
     */
    static class ThemeParam {
        private String title;
        private String content;
        private String lightAppId;
        private String thumbUrl;
        private String webpageUrl;
        private String primaryContent;
        private String contentUrl;

        ThemeParam(Map<String, Object> params) {
            // title and content are mandatory: a missing entry makes toString throw
            // NullPointerException. The remaining fields are copied only when present.
            this.content = params.get("content").toString();
            this.title = params.get("title").toString();
            Object lightAppId = params.get("lightAppId");
            if (!Objects.isNull(lightAppId)) {
                this.lightAppId = lightAppId.toString();
            }
            Object thumbUrl = params.get("thumbUrl");
            if (!Objects.isNull(thumbUrl)) {
                this.thumbUrl = thumbUrl.toString();
            }
            Object webpageUrl = params.get("webpageUrl");
            if (!Objects.isNull(webpageUrl)) {
                this.webpageUrl = webpageUrl.toString();
            }
            Object primaryContent = params.get("primaryContent");
            if (!Objects.isNull(primaryContent)) {
                this.primaryContent = primaryContent.toString();
            }
            Object contentUrl = params.get("contentUrl");
            if (!Objects.isNull(contentUrl)) {
                this.contentUrl = contentUrl.toString();
            }
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getLightAppId() {
            return lightAppId;
        }

        public void setLightAppId(String lightAppId) {
            this.lightAppId = lightAppId;
        }

        public String getThumbUrl() {
            return thumbUrl;
        }

        public void setThumbUrl(String thumbUrl) {
            this.thumbUrl = thumbUrl;
        }

        public String getWebpageUrl() {
            return webpageUrl;
        }

        public void setWebpageUrl(String webpageUrl) {
            this.webpageUrl = webpageUrl;
        }

        public String getPrimaryContent() {
            return primaryContent;
        }

        public void setPrimaryContent(String primaryContent) {
            this.primaryContent = primaryContent;
        }

        public String getContentUrl() {
            return contentUrl;
        }

        public void setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
        }
    }

    /**
     * Body of the token request, serialized by JSONUtils.toString. The scope keeps its fixed
     * default, and the timestamp is taken when the object is constructed.
     */
    static class TokenParam {
        private String secret;
        private Long timestamp;
        private String scope = "resGroupSecret";
        private String eid;

        TokenParam(String secret, String eid) {
            this.secret = secret;
            this.timestamp = System.currentTimeMillis();
            this.eid = eid;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
        }

        public String getScope() {
            return scope;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public String getEid() {
            return eid;
        }

        public void setEid(String eid) {
            this.eid = eid;
        }
    }
}
