/*
 * Client for the sky light service. Each request builds its endpoint from the "kingdee_sky_url"
 * parameter, or from the cloud URL plus "kcclightservice", and appends client id and secret as
 * query parameters. getSkyAccessToken caches the token in CacheLoginData under corp id plus
 * account id. getSkyUserInfo uses that token to exchange a login code for a mapped user id, and
 * getAuthSignatureResultList fetches JS config signatures. HTTP and parse failures are caught and
 * logged, so callers get a null, empty or blank result instead of an exception.
 */
package kd.bos.login.thirdauth.app.sky;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.encrypt.Encrypters;
import kd.bos.license.NextCloud;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.model.AuthSignatureResult;
import kd.bos.login.model.ThirdAuthApp;
import kd.bos.login.service.ThirdAppService;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

public class SkyUtils {
    private static Log logger = LogFactory.getLog(SkyUtils.class);
    // licensed product id -> erp role
    private static Map<String,String> systemEnvKV = new HashMap<>(8);

    static{
        // Two product ids map to role "1" and two to role "2"; unlisted products fall back to
        // getSystemEnv's default.
        systemEnvKV.put("1I6CUBKTC4GY", "1");
        systemEnvKV.put("1I6COPY94UBO", "1");
        systemEnvKV.put("2D3=SA5XL/92", "2");
        systemEnvKV.put("2D3=SA5XL/93", "2");
    }

    /**
     * The cache key is corp id concatenated with account id, e.g. corp "abc" and account "100"
     * give "abc100"; a non-blank cached token skips the HTTP call.
     */
    public static  String getSkyAccessToken(Account currentCenter, ThirdAuthApp thirdAuthAppInfo) {
        String skyAccessToken = CacheLoginData.getAttribute("kingdee_sky",thirdAuthAppInfo.getCorpId()+currentCenter.getAccountId());
        if(StringUtils.isNotBlank(skyAccessToken)){
            return skyAccessToken;
        }
        StringBuilder url = new StringBuilder();
        String kingdeeSkyUrl = DefaultParameterService.getDefaultValueByKey("kingdee_sky_url");
        if(StringUtils.isBlank(kingdeeSkyUrl)){
            kingdeeSkyUrl = kd.bos.login.utils.StringUtils.getPathString(NextCloud.CLOUD_URL) + "kcclightservice";
        }
        url.append(kingdeeSkyUrl);

        url.append("/connect/getAccessToken?");
        url.append("client_id=").append(getCloudClientId());
        url.append("&client_secret=").append(getClientSecret());
        // The token request sends no headers; the credentials travel in the query string and the
        // form map.
        Map<String,String> header = new HashMap(8);

        Map<String,Object> map = new HashMap(16);
        map.put("eid",thirdAuthAppInfo.getCorpId());
        map.put("secret",thirdAuthAppInfo.getSecret());
        map.put("entryRole",thirdAuthAppInfo.getEntryRole());
        map.put("erpRole",thirdAuthAppInfo.getErpRole());
        map.put("timestamp",System.currentTimeMillis());
        map.put("accountId",currentCenter.getAccountId());
        try {
            String data = HttpClientUtils.post(url.toString(), header, map);
            Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(data, HashMap.class);
            // Boolean.parseBoolean on the string form means only a "true" value (any case) counts
            // as success.
            if (null != result.get("success") && Boolean.parseBoolean(result.get("success").toString())) {
                result = (HashMap<String, Object>) result.get("data");
                // The cache lifetime is half of expireIn, e.g. 7200 gives 3600; a missing expireIn
                // gives 1.0, and values that truncate to zero or below (expireIn 1 gives 0.5, then
                // 0) are raised to 1 in the put below.
                Double expireInTime = null != result.get("expireIn") ? Double.parseDouble(result.get("expireIn").toString()) * 0.5 : 1.0;
                // A missing accessToken throws inside the try; it is logged, nothing is cached,
                // and the earlier cache lookup value is returned.
                skyAccessToken = result.get("accessToken").toString();

                CacheLoginData.setAttribute("kingdee_sky", thirdAuthAppInfo.getCorpId()+currentCenter.getAccountId(), skyAccessToken, expireInTime.intValue() > 0 ? expireInTime.intValue() : 1);
            } else {
                logger.info(data);
            }
        } catch (Exception e) {
            logger.info("kd.bos.login.thirdauth.app.sky.SkyUtils#getSkyAccessToken", e);
        }
        return skyAccessToken;
    }

    /**
     * Returns "" unless the service succeeds and the returned openId maps to a local user for the
     * entry role's user type.
     */
    public static String getSkyUserInfo(Account currentCenter, String accessToken, String code, ThirdAuthApp thirdAuthApp) {
        StringBuilder url = new StringBuilder();
        String kingdeeSkyUrl = DefaultParameterService.getDefaultValueByKey("kingdee_sky_url");
        if(StringUtils.isBlank(kingdeeSkyUrl)){
            kingdeeSkyUrl = kd.bos.login.utils.StringUtils.getPathString(NextCloud.CLOUD_URL) + "kcclightservice";
        }
        url.append(kingdeeSkyUrl);

        url.append("/connect/getUserInfo?");
        url.append("client_id=").append(getCloudClientId());
        url.append("&client_secret=").append(getClientSecret());
        Map<String, String> header = new HashMap<>(8);
        header.put("Authorization", "Bearer " + accessToken);

        Map<String, Object> map = new HashMap<>(16);
        map.put("grant_type", "authorization_code");
        map.put("code", code);

        String userId = "";

        try {

            String data = HttpClientUtils.post(url.toString(), header, map);
            Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(data, HashMap.class);
            if (null != result.get("success") && Boolean.parseBoolean(result.get("success").toString())) {

                result = (HashMap<String, Object>) result.get("data");
                // A missing openId is looked up as "", which leaves the mapping to decide the
                // result.
                String openId = null != result.get("openId") ? result.get("openId").toString() : "";

                userId = ThirdAppService.getImMapping(openId, ThirdAppService.getThirdAppUserType(thirdAuthApp.getEntryRole()));
                // With no mapped user and an entry role other than "0", the service's data map is
                // cached under the login code in the same "kingdee_sky" group as the tokens, for
                // 20 * 60 = 1200.
                if (StringUtils.isBlank(userId) && !"0".equals(thirdAuthApp.getEntryRole())) {
                    CacheLoginData.setAttribute("kingdee_sky", code, JSONUtils.toString(result), 20 * 60);
                }

            } else {
                logger.info(data);
            }
        } catch (Exception e) {
            logger.info("kd.bos.login.thirdauth.app.sky.SkyUtils#getSkyUserInfo", e);
        }
        return userId;
    }

    /**
     * Uses the "clientId" system property when set, otherwise a built-in default.
     */
    private static String getCloudClientId(){
        String cloudId = System.getProperty("clientId");
        if (org.apache.commons.lang.StringUtils.isEmpty(cloudId)){
            cloudId = "<client_id>";
        }
        return cloudId;
    }
    /**
     * The "clientSecret" system property is passed through Encrypters.decode; if it is absent or
     * decodes to blank, the "client_param" default parameter is used.
     */
    private static String getClientSecret(){
        String clientSecret = System.getProperty("clientSecret");
        if (StringUtils.isNotBlank(clientSecret)){
            clientSecret = Encrypters.decode(clientSecret);
        }
        if (StringUtils.isBlank(clientSecret)){
            clientSecret = DefaultParameterService.getDefaultValueByKey("client_param");
        }
        return clientSecret;
    }


    /**
     * Scans the licensed products in order and returns the role of the first one whose prodid is a
     * map key; with no products or no match it returns "1".
     */
    public static String getSystemEnv(){
        String systemEnvForDef = "1";
        List<Map<String, String>> productInfos = LicenseServiceHelper.getProductInfos();
        if (ObjectUtils.isEmpty(productInfos)) {
            return systemEnvForDef;
        }
        // Products without a prodid give null, which HashMap.containsKey rejects, so they are
        // skipped.
        Optional<String> optional = productInfos.stream().map(v -> v.get("prodid")).filter(systemEnvKV::containsKey).findFirst();
        if (!optional.isPresent()) {
            return systemEnvForDef;
        }
        String result = systemEnvKV.get(optional.get());
        return StringUtils.isNotBlank(result) ? result : systemEnvForDef;
    }

    /**
     * Unlike the other calls, this one posts a JSON body with the light app id and the access URL,
     * plus the bearer token; an errorCode of "0" leads to parsing, any other value is logged and
     * gives an empty list.
     */
    public static List<AuthSignatureResult> getAuthSignatureResultList(Account currentCenter,String accessToken,ThirdAuthApp thirdAuthAppInfo){
        List<AuthSignatureResult> list = new ArrayList<>(2);

        StringBuilder url = new StringBuilder();
        String kingdeeSkyUrl = DefaultParameterService.getDefaultValueByKey("kingdee_sky_url");
        if(StringUtils.isBlank(kingdeeSkyUrl)){
            kingdeeSkyUrl = kd.bos.login.utils.StringUtils.getPathString(NextCloud.CLOUD_URL) + "kcclightservice";
        }
        url.append(kingdeeSkyUrl);
        url.append("/connect/getJsConfigSignature?");
        url.append("client_id=").append(getCloudClientId());
        url.append("&client_secret=").append(getClientSecret());
        Map<String, String> header = new HashMap<>(8);
        header.put("Authorization", "Bearer " + accessToken);
        header.put("Content-Type", "application/json; charset=utf-8");
        try {
            Map<String,Object> map = new HashMap<>(16);
            map.put("appId", thirdAuthAppInfo.getLightAppId());
            map.put("url", URLEncoder.encode(thirdAuthAppInfo.getAccessUrl(),"UTF-8"));

            String data = HttpClientUtils.postjson(url.toString(), header, kd.bos.login.utils.JSONUtils.toString(map));
            Map<String,Object> result = JSON.parseObject(data,HashMap.class);
            // A response without errorCode throws here, is logged by the catch, and the empty list
            // is returned.
            if ("0".equals(result.get("errorCode").toString())) {
                list = wrapAuthSignatureData(result);
            } else {
                logger.error(result.toString());
                return list;
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return list;
    }

    /**
     * Re-parses the data value from its string form and returns up to two entries in a fixed
     * order, "config" first and then "agentConfig", each tagged with its configType; an absent
     * section is skipped.
     */
    private static List<AuthSignatureResult> wrapAuthSignatureData(Map<String, Object> result) {
        List<AuthSignatureResult> list = new ArrayList<>(2);
        Object data = result.get("data");
        if (ObjectUtils.isEmpty(data)) {
            return list;
        }
        JSONObject json = JSONObject.parseObject(data.toString());
        JSONObject config = json.getJSONObject("config");
        if (!ObjectUtils.isEmpty(config)) {
            AuthSignatureResult authSignatureResult = getAuthSignatureResult(config);
            authSignatureResult.setConfigType("config");
            list.add(authSignatureResult);
        }
        config = json.getJSONObject("agentConfig");
        if (!ObjectUtils.isEmpty(config)) {
            AuthSignatureResult authSignatureResult = getAuthSignatureResult(config);
            authSignatureResult.setConfigType("agentConfig");
            list.add(authSignatureResult);
        }
        return list;
    }

    /**
     * String.valueOf turns a missing text field into the string "null" rather than null.
     */
    private static AuthSignatureResult getAuthSignatureResult(JSONObject config) {
        AuthSignatureResult authSignatureResult = new AuthSignatureResult();
        authSignatureResult.setAgentId(String.valueOf(config.get("agentId")));
        authSignatureResult.setSignature(String.valueOf(config.get("signature")));
        authSignatureResult.setAppId(String.valueOf(config.get("appId")));
        authSignatureResult.setEid(String.valueOf(config.get("eid")));
        authSignatureResult.setTimestamp(config.getLong("timestamp"));
        authSignatureResult.setNonce(String.valueOf(config.get("nonce")));
        return authSignatureResult;
    }
}
