/*
 * Records a user's acceptance of the service agreement (type "1") and the privacy policy (type
 * "2"), checks at login whether either still needs signing, and forwards saved acceptances to a
 * remote legal-records endpoint. getPrivacyPolicyResult picks the best-matching active version of
 * a policy for a language, and getLatestUserPrivacy finds existing signatures.
 * checkNeedSignPrivacy reports what is missing and caches the login details under
 * PRIVACY_POLICY_KEY. signPrivacyPolicy and reSignPrivacyPolicy build records with wrapData, save
 * them in one batch and pass the policy maps to synToResourceCloud, which posts them from a
 * background pool. The signing, lookup and upload paths log or drop their errors instead of
 * throwing them.
 */
package kd.bos.login.user;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.emun.TipTypeEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.account.LoginAccount;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.DisCardUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 用户签署隐私政策
 */
public class PrivacyPolicyService {

    private static final String ERRORCODE = "errorcode";
    private static final String ENTITY_USER_PRIVACY_RECORD = "bos_user_privacy_record";
    //流水Id
    private static final String PROPERTY_FID = "id";
    //用户ID
    private static final String PROPERTY_USER = "userid";
    //隐所政策ID
    private static final String PROPERTY_PRIVACYPOLICYID = "privacypolicyid";
    //签署时间
    private static final String PROPERTY_OPTIME = "optime";
    //签署端
    private static final String PROPERTY_CLIENTTYPE = "clienttype";
    //国家
    private static final String PROPERTY_COUNTRY = "country";
    //本地化
    private static final String PROPERTY_LOCALEID = "localeid";
    //签署类型
    private static final String PROPERTY_OPTYPE = "optype";

    //隐私政策缓存有效期
    private static final Integer PRIVACY_POLICY_KEY_EXPIRE_TIME = 30;
    /**
     * Public cache name under which checkNeedSignPrivacy stores the pending login, keyed by
     * account id and user name.
     */
    public static final String PRIVACY_POLICY_KEY = "privacy_policy";
    /**
     * Record field that wrapData sets to "1" on every new signing record.
     */
    public static final String PROPERTY_SYNSTATUS = "synstatus";

    private static Log log = LogFactory.getLog(PrivacyPolicyService.class);
    /**
     * Shared pool that runs the uploads started by synToResourceCloud, so saving a signature
     * returns without waiting for the remote call.
     */
    private static ThreadPool pool = ThreadPools.newCachedThreadPool("synToResourceCloud", 0, 2);

    /**
     * 签署隐私政策
     * @param servletRequest 请求
     * @param userId 用户Id
     */
    public static void signPrivacyPolicy(HttpServletRequest servletRequest, String userId) {
        // Any failure, such as a non-numeric userId or a failed save, is only logged at info
        // level, and the caller returns normally even when nothing was recorded.
        try {
            if (enablePrivacy()) {
                LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty());
                Account currentCenter = loginAccount.getAccount();
                Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);

                List<DynamicObject> userPrivacyList = new ArrayList<>(2);
                //获取服务协议iframe
                Map<String, Object> userAgreementResult = getPrivacyPolicyResult("1", lang.name(), currentCenter);
                // An empty map, or one without id, means no active policy of this type matched the
                // language, so no record is built for it.
                if (userAgreementResult.size() > 0 && userAgreementResult.get("id") != null) {
                    //保存用户签署信息
                    userPrivacyList.add(wrapData(servletRequest, userId, (Long) userAgreementResult.get("id")));
                }
                //获取隐私政策iframe
                Map<String, Object> privacyResult = getPrivacyPolicyResult("2", lang.name(), currentCenter);
                if (privacyResult.size() > 0 && privacyResult.get("id") != null) {
                    //保存用户签署信息
                    userPrivacyList.add(wrapData(servletRequest, userId, (Long) privacyResult.get("id")));
                }
                // Once at least one record has been saved, both policy maps go into the upload
                // list, each tagged with opFlag "1" and the user id.
                if (userPrivacyList.size() > 0) {
                    //批量保存
                    SaveServiceHelper.save(userPrivacyList.toArray(new DynamicObject[userPrivacyList.size()]));
                    List<Map<String, Object>> synList = new ArrayList<>(2);
                    privacyResult.put("opFlag", "1");
                    privacyResult.put("userId", userId);
                    synList.add(privacyResult);
                    userAgreementResult.put("opFlag", "1");
                    userAgreementResult.put("userId", userId);
                    synList.add(userAgreementResult);
                    //增加异步上传保存记录到资源云
                    synToResourceCloud(synList);
                 }
            }
        } catch (Exception e) {
            log.info(e.toString());
        }
    }

    /**
     * 保存用户签署信息
     * @param servletRequest 请求
     * @param userId 用户Id
     * @param privacyPolicyId 政策Id
     * @return DynamicObject
     */
    private static DynamicObject wrapData(HttpServletRequest servletRequest, String userId, Long privacyPolicyId) {

        // Builds an unsaved record that the caller must save. userId must be a decimal long
        // string, otherwise parseLong throws. optime is the server's current time, and the client
        // type and locale come from the request.
        DynamicObject userPrivacy = BusinessDataServiceHelper.newDynamicObject(ENTITY_USER_PRIVACY_RECORD);
        userPrivacy.set(PROPERTY_USER, Long.parseLong(userId));
        userPrivacy.set(PROPERTY_OPTIME, new Date());
        userPrivacy.set(PROPERTY_PRIVACYPOLICYID, privacyPolicyId);
        //客户端
        userPrivacy.set(PROPERTY_CLIENTTYPE, AgentUtil.getLoginClientEnumType(servletRequest));
        //语言
        userPrivacy.set(PROPERTY_LOCALEID, LoginLangUtils.getLoginLanguage(servletRequest).name());
        //签署类型
        userPrivacy.set("opflag", "1");
        // The opflag value "1" marks a signing, and it is the only opflag value
        // getLatestUserPrivacy counts.
        userPrivacy.set(PROPERTY_SYNSTATUS, "1");
        return userPrivacy;
    }

    /**
     * 获取隐私政策
     * @param type   1是用户协议 2的隐私政策
     * @return 隐私政策
     */
    @Deprecated
    private static Long getPrivacyPolicy(String type, String language) {
        // Always returns null, whatever the type and language.
        Long privacyPolicyId = null;
        return privacyPolicyId;
    }

    /**
     * 判断隐私政策功能是否打开
     *
     * @return boolean
     */
    public static boolean enablePrivacy() {
        // A non-empty tenant property decides: only the exact text "false" disables, and any other
        // value enables. When the property is empty, the license's public tenant type decides:
        // empty or "false" disables, anything else enables. For example, enable "" with type
        // "true" gives true, and enable "no" gives true. RequestContext must be set for the tenant
        // id.
        String enable = SystemPropertyUtils.getProptyByTenant("kingdeeprivacy_enable", RequestContext.get().getTenantId());
        if (StringUtils.isEmpty(enable)) {
            String type = LicenseServiceHelper.getPubTenantType();
            if (StringUtils.isEmpty(type) || "false".equals(type)) {
                return false;
            }
        }
        if ("false".equals(enable)) {
            return Boolean.parseBoolean(enable);
        } else {
            return true;
        }
    }

    /**
     * 获取用户每一个政策的签署记录（不能包括取消签署）
     * @param userId 用户ID
     * @return 政策签署情况
     */
    private static List<Map<String, Object>> getLatestUserPrivacy(Long userId, Long privacyId) {
        // Loads the user's signing records (opflag "1"), optionally limited to one policy, newest
        // first, and reduces each to its policy id and opflag. A load error is logged and yields
        // an empty list, which every caller reads as not signed yet.
        List<Map<String, Object>> privacyPolicyIdList = new ArrayList<>(8);
        try {
            List<QFilter> qFilterList = new ArrayList<>(8);
            qFilterList.add(new QFilter("userid.id", "=", userId));
            qFilterList.add(new QFilter("opflag", "=", "1"));
            if (privacyId != null) {
                qFilterList.add(new QFilter("privacypolicyid.id", "=", privacyId));
            }
            DynamicObject[] privacyArray = BusinessDataServiceHelper.load(ENTITY_USER_PRIVACY_RECORD, "id,privacypolicyid.id,opflag",
                    qFilterList.toArray(new QFilter[qFilterList.size()]), "optime desc");
            for (DynamicObject data: privacyArray) {
                Map<String, Object> map = new HashMap<>(8);
                map.put("privacypolicyid", data.getLong("privacypolicyid.id"));
                map.put("opflag", data.get("opflag"));
                privacyPolicyIdList.add(map);
            }
        } catch (Exception e) {
            log.info(e.toString());
        }
        return privacyPolicyIdList;
    }

    /**
     * 检查是否需要签署隐私政策，
     *
     * @param servletRequest   请求
     * @param currentCenter    当前账套
     * @param userId           用户Id
     * @param lang             语言
     * @param uar              用户信
     * @return 获取的元数据
     */
    public static Map<String, Object> checkNeedSignPrivacy(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                                           Account currentCenter, String userId, Lang lang,
                                                           UserAuthResult uar, String randomCode) {
        // errorcode stays "0" unless a found policy has no signature, in which case it becomes the
        // SIGNPRIVACY code. The lookup language comes from LoginLangUtils.getLang(), not from the
        // lang parameter.
        Map<String, Object> result = new HashMap<>(8);
        result.put(ERRORCODE,"0");
        if (enablePrivacy() && StringUtils.isNotEmpty(userId)) {
            // 获取服务协议iframe 是否有用户未签字
            Map<String, Object> privacyPolicyResult = getPrivacyPolicyResult("1", LoginLangUtils.getLang().name(), currentCenter);
            List<Map<String, Object>> privacyRecordList = new ArrayList<>(8);
            if (!privacyPolicyResult.isEmpty() && privacyPolicyResult.get("id") != null) {
                // 获取每一个政策的签署记录（不能包括取消签署）
                privacyRecordList = getLatestUserPrivacy(Long.parseLong(userId), (Long) privacyPolicyResult.get("id"));
                if (privacyRecordList.size() <= 0) {
                    result.put("contentInnerHTML", privacyPolicyResult);
                    result.put(ERRORCODE, TipTypeEnum.SIGNPRIVACY.getCode());
                }
            }
            // 获取隐私政策iframe
            privacyPolicyResult = getPrivacyPolicyResult("2", LoginLangUtils.getLang().name(), currentCenter);
            // This check runs after the agreement's, so when both are unsigned contentInnerHTML
            // ends up holding the privacy policy.
            if (!privacyPolicyResult.isEmpty() && privacyPolicyResult.get("id") != null) {
                privacyRecordList = getLatestUserPrivacy(Long.parseLong(userId), (Long) privacyPolicyResult.get("id"));
                if (privacyRecordList.size() <= 0) {
                    result.put("contentInnerHTML", privacyPolicyResult);
                    result.put(ERRORCODE, TipTypeEnum.SIGNPRIVACY.getCode());
                }
            }
            // The cache entry is written whenever the feature is on and userId is set, even when
            // nothing needs signing. The key is accountId-userName, for example "100-u1" for
            // account 100 and user u1. The value joins userName, user, userType, userId and
            // randomCode with commas. uar must not be null, and the entry expires after
            // PRIVACY_POLICY_KEY_EXPIRE_TIME.
            String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
            CacheLoginData.setAttribute(PRIVACY_POLICY_KEY, currentCenter.getAccountId() + "-" + userName,
                    userName + "," + uar.getUser() + "," + uar.getUserType().toString() + "," + userId + "," + randomCode, PRIVACY_POLICY_KEY_EXPIRE_TIME);
            // randomCode goes back with the document page path; the same code is also the last
            // part of the cached value.
            result.put("randomCode",randomCode);
            result.put("iframeUrl", "kingdee/svc/privacyPolicy/document.html");
        }
        return result;
    }

    /**
     * 再次签署或者登录时签名隐私政策
     *
     * @param servletRequest   请求
     * @param userId           用户Id
     */
    public static void reSignPrivacyPolicy(HttpServletRequest servletRequest, String userId) {
        // Unlike signPrivacyPolicy, this method does not consult enablePrivacy. It records only
        // policies with no existing signing record, so a repeat call normally adds nothing. Errors
        // are logged and swallowed.
        try {
            LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty());
            Account currentCenter = loginAccount.getAccount();
            List<DynamicObject> userPrivacyList = new ArrayList<>(2);
            List<Map<String, Object>> synList = new ArrayList<>(2);
            //获取服务协议iframe
            Map<String, Object> privacyPolicyResult = getPrivacyPolicyResult("1", LoginLangUtils.getLang().name(), currentCenter);
            // The user's name feeds the hashed trueName sent in the upload; a user without a name
            // leaves trueName null.
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(userId), "bos_user");
            Object name = user.getString("name");
            String trueName = null;
            if(!ObjectUtils.isEmpty(name)){
                trueName = name.toString();
            }
            List<Map<String, Object>> privacyRecordList = new ArrayList<>(8);
            if (!privacyPolicyResult.isEmpty() && privacyPolicyResult.get("id") != null) {
                // 获取每一个政策的签署记录（不能包括取消签署）
                privacyRecordList = getLatestUserPrivacy(Long.parseLong(userId), (Long) privacyPolicyResult.get("id"));
                if (privacyRecordList.size() <= 0) {
                    //保存用户签署信息
                    DynamicObject userPrivacy = wrapData(servletRequest, userId, (Long) privacyPolicyResult.get("id"));
                    userPrivacyList.add(userPrivacy);
                    privacyPolicyResult.put("userId", userId);
                    privacyPolicyResult.put("opFlag", "1");
                    // Only SHA-256 hashes are uploaded: one of the name, and one of the user id
                    // with a fixed suffix appended.
                    privacyPolicyResult.put("trueName", getSHA256Hash(trueName));
                    privacyPolicyResult.put("signature", getSHA256Hash(userId + "<SIGNATURE_SALT>"));
                    // synList receives only the policies newly recorded here, so the upload
                    // matches the batch that is saved.
                    synList.add(privacyPolicyResult);
                }
            }
            //获取隐私政策iframe
            Map<String, Object> policyResult = getPrivacyPolicyResult("2", LoginLangUtils.getLang().name(), currentCenter);
            if (!policyResult.isEmpty() && policyResult.get("id") != null) {
                // 获取每一个政策的签署记录（不能包括取消签署）
                privacyRecordList = getLatestUserPrivacy(Long.parseLong(userId), (Long) policyResult.get("id"));
                if (privacyRecordList.size() <= 0) {
                    DynamicObject userPrivacy = wrapData(servletRequest, userId, (Long) policyResult.get("id"));
                    userPrivacyList.add(userPrivacy);
                    policyResult.put("userId", userId);
                    policyResult.put("opFlag", "1");
                    policyResult.put("trueName", getSHA256Hash(trueName));
                    policyResult.put("signature", getSHA256Hash(userId + "<SIGNATURE_SALT>"));
                    synList.add(policyResult);
                }
            }
            //保存
            if (!CollectionUtils.isEmpty(userPrivacyList)) {
                // 批量保存
                SaveServiceHelper.save(userPrivacyList.toArray(new DynamicObject[userPrivacyList.size()]));
                //增加异步上传保存记录到资源云
                synToResourceCloud(synList);
            }
        } catch (Exception e) {
            log.info(e.toString());
        }
    }

    /**
     * 获取最新ver
     *
     * @param type           用户协议或隐私政策类型
     * @param language       国际化语言
     * @param currentCenter  中心账号
     * @return 获取的ver
     */
    private static Map<String, Object> getPrivacyPolicyResult(String type, String language, Account currentCenter) {
        // Loads active (status "1") policies of the type whose locale is the requested language,
        // the account's default language, zh_CN, or unset, then picks one. An exact language match
        // returns at once. Otherwise a row in the default language or with no locale sets id, and
        // later rows may still overwrite the fields. The query fixes no row order. Example: with
        // language "en_US", default "zh_CN" and rows zh_CN then en_US, the zh_CN row sets id, then
        // the en_US row replaces it and the method returns.
        Map<String, Object> result = new HashMap<>(8);
        try {
            Lang lang = LanguageService.getDefaultLang(currentCenter);
            List<QFilter> qFilterList = new ArrayList<>(8);
            qFilterList.add(new QFilter("type", "=", type));
            qFilterList.add(new QFilter("status", "=", "1"));
            qFilterList.add((new QFilter("locale.number", "in", new String[]{language,lang.name(),"zh_CN"})).or(new QFilter("locale", "=", 0)));
            DynamicObject[] privacyPolicyArray = BusinessDataServiceHelper.load("bos_privacy_policy", "id,locale.number,country.number,content_tag,type,version",
                    qFilterList.toArray(new QFilter[qFilterList.size()]));
            for (DynamicObject dynamicObject : privacyPolicyArray) {
                String localeNumber = dynamicObject.getString("locale.number");
                // A zh_CN row that matches neither the language nor the default fills the fields
                // but sets no id, so the map can be non-empty without an id; callers therefore
                // test id as well as emptiness.
                if (language.equals(localeNumber) || result.get("id") == null) {
                    result.put("type", type);
                    result.put("version", dynamicObject.getString("version"));
                    result.put("language", localeNumber);
                    String countryNumber = dynamicObject.getString("country.number");
                    result.put("country", countryNumber);
                    result.put("content", dynamicObject.getString("content_tag"));
                    if (language.equals(localeNumber)) {
                        result.put("id", dynamicObject.getLong("id"));
                        return result;
                    } else if (lang != null && lang.name().equals(localeNumber)) {
                        result.put("id", dynamicObject.getLong("id"));
                    } else if (StringUtils.isEmpty(localeNumber)) {
                        result.put("id", dynamicObject.getLong("id"));
                    }
                }
            }
        } catch (Exception e) {
            // On failure the result is empty or partly filled, and callers treat it as no policy
            // of this type.
            log.info(e.toString());
        }
        return result;
    }

    /**
     * 将每一个政策的签署记录（不能包括取消签署）上传到资源云
     */
    private static void synToResourceCloud(List<Map<String, Object>> synList) {
        // The task runs on the pool thread after the batch save, and the current RequestContext is
        // passed with it. Records are posted one by one, and a response whose status is not "true"
        // is logged. The first exception silently ends the loop, so later records go unsent and
        // nothing retries them.
        pool.execute(new Runnable() {
          @Override
          public void run() {
                try {
                    for (Map<String, Object> map : synList) {
                        // The base address comes from the privacy_policy_url default parameter and
                        // is read again for each record.
                        String url = DefaultParameterService.getDefaultValueByKey("privacy_policy_url") + "/kapi/v2/kdec/kdec_legal_center/legalPrivacyPolicy/savePrivacyPolicyRecord";
                        Map<String, String> header = new HashMap<>(2);
                        Map<String, Object> body = wrapBodyData(map);
                        String data = HttpClientUtils.postAppJson(url, header, body);
                        if (org.apache.commons.lang3.StringUtils.isNotBlank(data)) {
                            Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(data, HashMap.class);
                            if (result != null && !"true".equals(String.valueOf(result.get("status")))) {
                                log.info(data);
                            }
                        }
                    }
                } catch (Exception e) {
                    // 目前无重试机制，先无需处理
                }
          }
        }, RequestContext.get());

    }

    /**
     * Adds tenantId and productVersion to the given map itself, then nests that map under
     * privacyPolicyRecordDto as the JSON body. The tenant id is read from RequestContext on the
     * thread that runs the upload.
     */
    private static Map<String, Object> wrapBodyData(Map<String, Object> map) throws IOException {
        Map<String, Object> body = new HashMap<>(2);
        map.put("tenantId", RequestContext.get().getTenantId());
        map.put("productVersion", "7.0.1");
        body.put("privacyPolicyRecordDto", map);
        return body;
    }


    /**
     * Returns the SHA-256 digest as 64 uppercase hex characters, two per byte; for example a byte
     * 0x0A becomes "0A". The input is encoded with the platform default charset, so non-ASCII text
     * can hash differently on servers with different defaults. A null argument throws
     * NullPointerException, and if SHA-256 is unavailable the result is the empty string.
     */
    private static String getSHA256Hash(String data) {
        try {
            // 创建 MessageDigest 实例，使用 SHA-256 算法
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            // 更新要散列的数据
            byte[] messageDigest = md.digest(data.getBytes());

            // 将字节数组转换为十六进制字符串
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                hexString.append(String.format("%02X", b));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            DisCardUtil.discard();
        }
        return "";
    }

}
