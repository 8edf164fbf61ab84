/*
 * Reads Yunzhijia settings for a data center and builds signed web-login tokens. Each method
 * throws a login business exception when its setting is blank, so callers get either a usable
 * value or an error text naming the data center or tenant.
 */
package kd.bos.login.yunzhijia;

import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.login.utils.ShaSignUtils;
import kd.bos.login.utils.SystemPropertyUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * 云之家专有版：工作圈 eid、Web 站点（系统属性 {tenantId}.WBHost）和网页登录令牌。
 */
public class YZJSpecialUtils {

    /**
     * Resource project used to look up the localised error texts.
     */
    private static final String BOS_LOGIN = "bos-login";
    private static final String YZJ_SYY_WBHOST = ".WBHost";
    private static final String SIGN_KEY = "yzj_app_sign_key";

    private YZJSpecialUtils() {
    }

    public static String getYZJEid(Account account) {
        String eid = account.getEid();
        // A blank eid stops the login here; a set one is returned without surrounding spaces.
        if (StringUtils.isBlank(eid)) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{String.format(ResManager.loadKDString(
                    "数据中心未绑定云之家工作圈，数据中心id=%s。", "YZJSpecialUtils_0", BOS_LOGIN, new Object[0]),
                    account.getAccountId())});
        }
        return eid.trim();
    }

    /**
     * Web 站点地址，以 "/" 结尾。
     */
    public static String getYZJHost(Account account) {
        // The property name is the tenant id followed by the suffix, so tenant demo reads
        // demo.WBHost.
        String host = System.getProperty(account.getTenantId() + YZJ_SYY_WBHOST);
        if (StringUtils.isBlank(host)) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{String.format(ResManager.loadKDString(
                    "云之家Web登录失败，无Web站点，租户id=%s", "YZJSpecialUtils_1", BOS_LOGIN, new Object[0]),
                    account.getTenantId())});
        }
        host = host.trim();
        // A site written without the trailing slash gets one appended, so callers can append paths
        // directly.
        return host.endsWith("/") ? host : host + "/";
    }

    /**
     * 网页登录令牌（lgtk）：URL 安全的 Base64 文本 "eid:openId:毫秒时间戳:签名"，签名为以应用签名密钥
     * （yzj_app_sign_key，可按租户配置）对 "eid:openId:时间戳" 做的 HMAC-SHA256。
     */
    public static String getWebLoginToken(Account account, String eid, String openId) {
        String signKey = SystemPropertyUtils.getProptyByTenant(SIGN_KEY, account.getTenantId());
        if (StringUtils.isBlank(signKey)) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{ResManager.loadKDString(
                    "未配置云之家应用签名密钥。", "YZJSpecialUtils_2", BOS_LOGIN, new Object[0])});
        }
        // The millisecond timestamp makes each token differ and is covered by the signature
        // together with eid and openId.
        String content = eid + ":" + openId + ":" + System.currentTimeMillis();
        String sign = ShaSignUtils.hmacSHA256(content.getBytes(StandardCharsets.UTF_8),
                signKey.getBytes(StandardCharsets.UTF_8));
        // Encoded as URL-safe Base64 without padding, so the token can go into a query string
        // unescaped.
        return Base64.encodeBase64URLSafeString((content + ":" + sign).getBytes(StandardCharsets.UTF_8));
    }
}
