/*
 * Picks the WeCom app used for QR login. It loads every bos_wxqy_config record with an empty
 * filter and returns the first one that is enabled and has a non-blank corpid and agentid. The
 * account argument is used only in the log line.
 */
package kd.bos.login.thirdauth.app.qrcode.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 企业微信扫码登录所用的应用：企业微信应用配置（bos_wxqy_config）中第一个已启用且企业 ID、
 * 应用 ID 齐全的应用。
 */
public class WxWorkConfigService {

    private static Log logger = LogFactory.getLog(WxWorkConfigService.class);

    /**
     * 返回 corpId、agentId、corpSecret；没有可用应用时返回 null。
     */
    public static Map<String, String> getWorkWxConfig(Account account) {
        // No filter or sort is applied, so when several records qualify, load order decides which
        // one wins.
        DynamicObject[] configs = BusinessDataServiceHelper.load("bos_wxqy_config", "corpid,agentid,corpsecret,enable",
                new QFilter[0]);
        if (configs != null) {
            for (DynamicObject config : configs) {
                String corpId = config.getString("corpid");
                String agentId = config.getString("agentid");
                if (config.getBoolean("enable") && StringUtils.isNotBlank(corpId) && StringUtils.isNotBlank(agentId)) {
                    Map<String, String> result = new HashMap<>(4);
                    // Both ids are trimmed, but corpSecret is returned exactly as stored and may
                    // be null.
                    result.put("corpId", corpId.trim());
                    result.put("agentId", agentId.trim());
                    result.put("corpSecret", config.getString("corpsecret"));
                    return result;
                }
            }
        }
        // This is reached when load returns null or no record qualifies, and callers get null.
        logger.info("no enabled wxwork app for account " + (account == null ? null : account.getAccountId()));
        return null;
    }
}
