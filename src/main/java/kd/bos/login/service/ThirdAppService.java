/*
 * Reads and writes integration data through BusinessDataServiceHelper and SaveServiceHelper, keyed
 * by an integration type number. Entry-role codes are first mapped to that number by
 * getThirdAppUserType, and the number then selects rows in the config and mapping entities.
 * getImMapping and saveImappingData share loadMappings, so both match a mapping by openid and type
 * together. All members are static, and the only state is the two lookup maps filled once in the
 * static block.
 */
package kd.bos.login.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.emun.ThirdAppTypeEnum;
import kd.bos.login.model.AuthSignatureResult;
import kd.bos.login.model.SSOAuthConfig;
import kd.bos.login.model.ThirdAuthApp;
import kd.bos.login.thirdauth.app.ThirdAppAuthStrategy;
import kd.bos.login.thirdauth.app.feishu.FeiShuAuthStrategy;
import kd.bos.login.thirdauth.app.sky.SkyAuthStrategy;
import kd.bos.login.thirdauth.app.tencent.WxqyhAuthStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 第三方应用集成的配置与数据：各集成类型（2 钉钉、3 企业微信、4 WeLink、6 飞书，0 为 sky 应用自身）的企业应用配置，
 * 第三方用户（openid）与系统用户的映射（实体 bas_immapping），第三方单点登录配置，以及页面调用 JS-SDK 前的签名。
 */
public class ThirdAppService {
    private static Log logger = LogFactory.getLog(ThirdAppService.class);
    private static final String CONFIG_ENTITY = "bos_thirdappsconfig";
    private static final String IM_MAPPING_ENTITY = "bas_immapping";
    private static final String QYWXH_ENTITY = "bas_qywxh";
    private static final String SSO_ENTITY = "bos_thirdssoconfig";
    private static final String SKY = "kingdee_sky";

    /** sky 应用的入口角色 → 集成类型 */
    private static final Map<String, Long> ENTRY_ROLE_TYPES = new HashMap<>(8);
    /** 集成类型 → 应用类型（apptype） */
    private static final Map<Long, String> APP_TYPES = new HashMap<>(8);

    static {
        // Entry-role codes differ from the type numbers they map to, e.g. "1" gives 3 and "4"
        // gives 6; only "0" maps to itself.
        ENTRY_ROLE_TYPES.put("0", 0L);
        ENTRY_ROLE_TYPES.put("1", 3L);
        ENTRY_ROLE_TYPES.put("2", 2L);
        ENTRY_ROLE_TYPES.put("3", 4L);
        ENTRY_ROLE_TYPES.put("4", 6L);
        APP_TYPES.put(0L, SKY);
        APP_TYPES.put(2L, ThirdAppTypeEnum.DINGDING.getType());
        APP_TYPES.put(3L, ThirdAppTypeEnum.WXQYH.getType());
        APP_TYPES.put(4L, ThirdAppTypeEnum.WELINK.getType());
        APP_TYPES.put(6L, ThirdAppTypeEnum.FLYBOOK.getType());
    }

    /** 入口角色为空时为 null；无法识别的入口角色按 sky 应用自身（0）处理。 */
    public static Long getThirdAppUserType(String entryRole) {
        // Null or blank roles stop here with null, which dealPushData treats as bad input.
        if (StringUtils.isBlank(entryRole)) {
            return null;
        }
        // The role is trimmed first, so " 2 " gives 2 and "9" gives 0.
        return ENTRY_ROLE_TYPES.getOrDefault(entryRole.trim(), 0L);
    }

    public static String getThirdAppTypeByEntryRole(long type) {
        // The argument is an integration type such as 3, not an entry-role code; a type without an
        // entry, such as 5, gives null.
        return APP_TYPES.get(type);
    }

    /** 按企业 id 与集成类型取已启用的企业应用配置（corpid、corpsecret、agentid）。 */
    public static DynamicObject[] getThirdappsConfigByCorpid(String corpId, long type) {
        // Only enabled rows match, and several enabled rows for the same corpid and type all come
        // back.
        return BusinessDataServiceHelper.load(CONFIG_ENTITY, "id,corpid,corpsecret,agentid,imtype",
                new QFilter[] {new QFilter("corpid", "=", corpId), new QFilter("imtype", "=", type), new QFilter("enable", "=", "1")});
    }

    /** 企业微信基础资料中的企业配置（t_bas_wxqyh）。 */
    public static DynamicObject[] getBasQywxh(String corpId) {
        return BusinessDataServiceHelper.load(QYWXH_ENTITY, "corpid,corpsecret", new QFilter[] {new QFilter("corpid", "=", corpId)});
    }

    /** 由页面的集成类型（ThirdAuthApp.entryRole 中的数字）选择签名方式；钉钉等没有对应方式的返回空列表，由调用方处理。 */
    public static List<AuthSignatureResult> getAuthSignatureList(Account account, ThirdAuthApp thirdAuthApp) {
        ThirdAppAuthStrategy strategy;
        // String.valueOf turns a null role into "null", which falls to the default branch; "1",
        // "2" and "4" also land there because the cases compare against type numbers.
        switch (String.valueOf(thirdAuthApp.getEntryRole())) {
            case "0":
                strategy = new SkyAuthStrategy();
                break;
            case "3":
                strategy = new WxqyhAuthStrategy();
                break;
            case "6":
                strategy = new FeiShuAuthStrategy();
                break;
            default:
                return new ArrayList<>(0);
        }
        return strategy.getJsSignatureList(account, thirdAuthApp);
    }

    /**
     * sky 应用推送的企业授权：JSON {corpId, corpSecret, agentId, entryRole}，保存为对应集成类型的企业应用配置。
     * 成功返回 "success"，否则 "error"。
     */
    public static String dealPushData(HttpServletRequest request) {
        try {
            // Reads the whole body as UTF-8 text; a body that fails to parse throws from the
            // parser and ends in the catch below.
            JSONObject data = JSONObject.parseObject(IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8));
            // A null parse result gives a null corpId and type, so the check below returns "error"
            // before data is dereferenced.
            String corpId = data == null ? null : data.getString("corpId");
            Long type = getThirdAppUserType(data == null ? null : data.getString("entryRole"));
            if (StringUtils.isBlank(corpId) || type == null) {
                return "error";
            }
            // Looked up without an enable filter, so a disabled row for the same corpid and type
            // is reused and switched back on rather than duplicated.
            DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG_ENTITY, "id,corpid,corpsecret,agentid,imtype,enable",
                    new QFilter[] {new QFilter("corpid", "=", corpId), new QFilter("imtype", "=", type)});
            // With several matches only the first is updated; with none a new row is created.
            DynamicObject config = configs != null && configs.length > 0 ? configs[0] : BusinessDataServiceHelper.newDynamicObject(CONFIG_ENTITY);
            config.set("corpid", corpId);
            // Secret and agent id are overwritten even when the push omits them, which leaves them
            // null.
            config.set("corpsecret", data.getString("corpSecret"));
            config.set("agentid", data.getString("agentId"));
            config.set("imtype", type);
            config.set("enable", "1");
            SaveServiceHelper.save(new DynamicObject[] {config});
            return "success";
        } catch (IOException | RuntimeException e) {
            // Read, parse and save failures are all logged and reported only as "error".
            logger.info("dealPushData error", e);
            return "error";
        }
    }

    /** 第三方 openid 映射到的系统用户 id，没有映射时为空串。 */
    public static String getImMapping(String openId, long type) {
        DynamicObject[] mappings = loadMappings(openId, type);
        // Takes userid from the first row only when several mappings match.
        return mappings == null || mappings.length == 0 ? "" : mappings[0].getString("userid");
    }

    public static void saveImappingData(String userId, String openId, long type) {
        saveImappingData(userId, openId, type, true);
    }

    /** 保存 openid 与系统用户的映射；该 openid 已映射到其他用户时，replace 为 true 才改为映射到 userId。 */
    public static void saveImappingData(String userId, String openId, long type, boolean replace) {
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(openId)) {
            return;
        }
        DynamicObject[] mappings = loadMappings(openId, type);
        DynamicObject mapping;
        if (mappings != null && mappings.length > 0) {
            mapping = mappings[0];
            // Also returns without saving when the openid already points at userId, so repeated
            // calls write nothing.
            if (userId.equals(mapping.getString("userid")) || !replace) {
                return;
            }
        } else {
            mapping = BusinessDataServiceHelper.newDynamicObject(IM_MAPPING_ENTITY);
            // openid and imtype are set only on a new row; an existing row keeps them and only its
            // userid changes.
            mapping.set("openid", openId);
            mapping.set("imtype", type);
        }
        // userId must be numeric text; otherwise Long.valueOf throws NumberFormatException and
        // nothing is saved.
        mapping.set("userid", Long.valueOf(userId));
        SaveServiceHelper.save(new DynamicObject[] {mapping});
    }

    /**
     * 第三方单点登录配置：按应用 id、第三方数据中心 id、是否默认（"1"）中给出的条件取第一条已启用的配置，没有时为 null。
     */
    public static SSOAuthConfig getThirdSSOAuthConfig(String appId, String accountId, String isDefault) {
        List<QFilter> filters = new ArrayList<>(4);
        // With appId, accountId and isDefault all blank, only this filter applies and the first
        // enabled config of any app is returned.
        filters.add(new QFilter("enable", "=", "1"));
        if (StringUtils.isNotBlank(appId)) {
            filters.add(new QFilter("appid", "=", appId));
        }
        if (StringUtils.isNotBlank(accountId)) {
            filters.add(new QFilter("accountid", "=", accountId));
        }
        if (StringUtils.isNotBlank(isDefault)) {
            filters.add(new QFilter("isdefault", "=", isDefault));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(SSO_ENTITY, "url,appid,accountid,appsecret,thirduser,userflag",
                filters.toArray(new QFilter[0]));
        if (rows == null || rows.length == 0) {
            return null;
        }
        SSOAuthConfig config = new SSOAuthConfig();
        config.setUrl(rows[0].getString("url"));
        config.setAppId(rows[0].getString("appid"));
        config.setAccountId(rows[0].getString("accountid"));
        config.setAppSecret(rows[0].getString("appsecret"));
        config.setThirdUser(rows[0].getString("thirduser"));
        config.setUserFlag(rows[0].getString("userflag"));
        return config;
    }

    private static DynamicObject[] loadMappings(String openId, long type) {
        // Matches openid and type together, so the same openid under another type is a separate
        // mapping.
        return BusinessDataServiceHelper.load(IM_MAPPING_ENTITY, "id,userid,openid,imtype",
                new QFilter[] {new QFilter("openid", "=", openId), new QFilter("imtype", "=", type)});
    }
}
