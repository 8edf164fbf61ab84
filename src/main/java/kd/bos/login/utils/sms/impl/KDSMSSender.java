/*
 * Sends SMS verification messages over two paths. The Lang-taking sendMessage loads the
 * login_sms_app_config parameter into an SmsConfigInfo and gets an SMS app id and secret. These
 * come either from the stored login_business_app_config or from registering an app through a seed
 * app and decrypting its AES-GCM secret. It then adds locale signature ids from bos_sms_signature
 * and posts a signed JSON request to the send endpoint. Each such request carries x-acgw
 * timestamp, nonce, app id and HMAC-SHA256 sign headers; when a cached reachability probe fails,
 * it goes to the getUrl() base with an x-acgw-target header. The deprecated overloads post a
 * form-encoded request with client id and secret through the local post helper.
 */
package kd.bos.login.utils.sms.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.apusic.aas.util.codec.binary.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.utils.MessageUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.sms.SMSSender;
import kd.bos.login.utils.sms.SmsConfigInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.DisCardUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 发送短信服务实现类
 */
public class KDSMSSender implements SMSSender{
    public static final String CLOUDCLIENTID="<CLIENT_ID>"; //平台的client_id

    /**
     * Runs once at class load, before any send, so a change to the kdcloud_client_secret system
     * property after loading does not reach this constant; getCloudClientSecret reads the property
     * again on each call.
     */
    public static final String CLOUDCLIENTSECRET = getClientSecret();//从系统属性读取并解密的client_secret

    private static Log logger = LogFactory.getLog(MessageUtils.class);

    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String PHONE = "phone";
    public static final String SMSCODE = "smscode";
    public static final String CONTENT = "content";
    public static final String SIGNATURE = "signature";//短信签名
    public static final String COUNTRY_CODE = "country_code";
    /**
     * Both timeouts are in milliseconds, as the HttpClient timeout setters they feed expect, and
     * are used by the two-argument-free post overload.
     */
    private static int default_connectionTimeout = 3000;//连接超时
    private static int default_readTimeout = 5000;//读取超时
    private static String SCHEME_HTTPS = "https";
    /**
     * Single shared cache client for the whole class; it holds the created app id between
     * createApp and getApp calls and the result of the network probe, so both survive across
     * senders and threads.
     */
    private static LoginCacheService loginCacheService= new LoginCacheService();

    @Override
    @Deprecated
    public boolean sendMessage(String phoneNumber, String message){
        // The signature text comes from the bos-login resource bundle in the current language, and
        // the country code defaults to mainland China's 86 before delegating to the form-encoded
        // static overload.
        String signature = ResManager.loadKDString("示例平台", "KDSMSSender_0", "bos-login", new Object[0]);
        String countryCode = "86";
        return sendMessage(phoneNumber, message, signature, countryCode);
    }

    @Override
    @Deprecated
    public boolean sendMessage(String phoneNumber, String message, String signature){
        // Same as the two-argument form but with a caller-supplied signature; the country code
        // still defaults to 86.
        String countryCode = "86";
        return sendMessage(phoneNumber, message, signature, countryCode);
    }

    @Override
    public boolean sendMessage(String phoneNumber, String message, String signature, Lang lang) {
        // Any exception on this path, from config parsing, license lookup, app secret retrieval or
        // the HTTP call, is logged at info level and turned into a false return instead of being
        // thrown.
        try{
            SmsConfigInfo smsConfigInfo = new SmsConfigInfo();
            // When the parameter is blank the SmsConfigInfo stays default-constructed, so the seed
            // app id, templates and service id it would supply are whatever that class defaults
            // to.
            String config = DefaultParameterService.getDefaultValueByKey("login_sms_app_config");
            if (StringUtils.isNotBlank(config)) {
                smsConfigInfo = wrapData((Map<String, Object>)JSONUtils.cast(config, HashMap.class)) ;
            }

            Map<String, String> product = LicenseServiceHelper.getProductInfo();
            // A null or empty product map aborts the send here, so setSmsAppSecret and getBody can
            // read product keys without a further empty check.
            if(MapUtils.isEmpty(product)) {
                throw new Exception("productCode is null");
            }

            // Order matters: the app id and secret must be set before the send, and setSignature
            // must run after wrapData so the signature map it edits is the one from config.
            smsConfigInfo = setSmsAppSecret(smsConfigInfo, product);
            setSignature(smsConfigInfo, lang);

            return sendMessageByCloudPlatform(smsConfigInfo, phoneNumber, message, signature, lang);
        }catch (Exception e){
            logger.info("KDSMSSender#sendMessage", e);
       }
       return false;
    }

    //获取短信应用密钥，无缓存配置或产品实例变更时向云平台重新申请
    private  SmsConfigInfo setSmsAppSecret(SmsConfigInfo smsConfigInfo, Map<String, String> product) throws Exception {
        // The stored value is the JSON written by getSmsAppSecretByCloudPlatform, holding at least
        // appId, appSrt and, when known, prodInstCode.
        String smsAppSrtInfo = DefaultParameterService.getDefaultValueByKey("login_business_app_config");
        Map<String,String> smsAppSrt = new HashMap<>(8);
        if (StringUtils.isBlank(smsAppSrtInfo)) {
            smsAppSrt = createSmsAppSecretByCloudPlatform(smsConfigInfo, product);
        }else{
            smsAppSrt = (Map<String, String>)JSONUtils.cast(smsAppSrtInfo, HashMap.class);
        }

        if (product != null) {
            String prodInstCode = product.get("prodInstCode");
            // A second registration happens when the licence's instance code differs from the
            // stored one. Example: stored prodInstCode "A", licence "B", so a new app is created.
            // If the first creation above failed and returned an empty map, the stored code reads
            // as null and this test is true, so creation is tried once more.
            if (StringUtils.isNotBlank(prodInstCode) && !prodInstCode.equals(smsAppSrt.get("prodInstCode"))) {
                smsAppSrt = createSmsAppSecretByCloudPlatform(smsConfigInfo, product);
            }
        }

        // If both attempts yield nothing, the config keeps its prior app id and secret, and the
        // later send is signed with those values.
        if (MapUtils.isNotEmpty(smsAppSrt)) {
            smsConfigInfo.setSmsAppStr(smsAppSrt.get("appSrt"));
            smsConfigInfo.setSmsAppId(smsAppSrt.get("appId"));
        }

        return smsConfigInfo;
    }

    /**
     * 发送短信
     * @param phoneNumber 电话号码
     * @param message 短信消息
     * @return 发送是否成功
     */
    @Deprecated
    public static boolean sendMessage(String phoneNumber, String message, String signature, String countryCode){
        // Targets the form-encoded send path under the getUrl() base; the smscode value is fixed
        // and passed through as is.
        String smsapiurl = getUrl() + "/msgsrv/sms2";
        String clientID = CLOUDCLIENTID;
        String clientsecret = getCloudClientSecret();
        String smscode = "10725";
        Map<String,Object> params = new HashMap<>();
        params.put(CLIENT_ID , clientID);
        params.put(CLIENT_SECRET , clientsecret);
        params.put(PHONE, phoneNumber);
        params.put(SMSCODE, smscode);
        params.put(CONTENT, message);
        params.put(SIGNATURE, signature);
        params.put(COUNTRY_CODE, countryCode);
        try {
            // The header map is null, so post adds no request headers and only the form body is
            // sent.
            String returnString = post(smsapiurl, null, params);
            if(StringUtils.isNotBlank(returnString)){
                Map<String,Object> map = (Map<String,Object>) JSONUtils.cast(returnString, HashMap.class);
                // Only a parsed errcode other than "0" gives false. A blank body, including the
                // empty string post returns for a non-200 status or a failed HTTPS client, skips
                // this test and counts as success.
                if(map != null && !"0".equals(String.valueOf(map.get("errcode")))){//获取错误代码，返回非0，则是请求错误
                    logger.info(returnString);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    /**
     * 获取HTML 内容
     *
     * @param in inputStream
     * @return
     */
    private static String getHTMLContent (InputStream in) {
        // Lines are joined without separators, so "a\nb" becomes "ab". The reader uses the
        // platform default charset, and an IOException mid-read logs and returns what was read so
        // far.
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        try{
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }catch (IOException e) {
            logger.error("getHTMLContent error" , e);
        }finally {
            try {
                br.close();
            } catch (IOException e) {
                logger.error("getHTMLContent error" , e);
            }
        }

        return sb.toString();
    }

    /**
     * 设置HTTPS客户端
     *
     * @param connectionTimeout
     * @param readTimeout
     * @return
     */
    public static HttpClient wrapperHttpClient(int connectionTimeout, int readTimeout) {
        try {
            // init with nulls uses the JDK's default key managers, trust managers and random
            // source.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(ctx);
            // The readTimeout value is used for both the wait for a pooled connection and the
            // socket read, while connectionTimeout only bounds the TCP connect.
            RequestConfig requestConfig = RequestConfig.custom().setCookieSpec("standard-strict")
                    .setConnectTimeout(connectionTimeout)
                    .setConnectionRequestTimeout(readTimeout)
                    .setSocketTimeout(readTimeout)
                    .setExpectContinueEnabled(Boolean.TRUE)
                    .setTargetPreferredAuthSchemes(Arrays.asList("NTLM", "Digest"))
                    .setProxyPreferredAuthSchemes(Arrays.asList("Basic")).build();
            Registry<ConnectionSocketFactory> socketFactoryRegistry =
                    RegistryBuilder.<ConnectionSocketFactory> create().register(
                            "http", PlainConnectionSocketFactory.INSTANCE).register(
                            "https", socketFactory  ).build();
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
                    socketFactoryRegistry);
            CloseableHttpClient closeableHttpClient = HttpClients.custom().setConnectionManager(connectionManager)
                    .setDefaultRequestConfig(requestConfig)
                    .build();
            return closeableHttpClient;
        } catch (Exception ex) {
            logger.error("包装HTTPS客户端失败:"+ex.getMessage());
            // A null return makes post return its empty default result without sending anything.
            return null;
        }
    }

    private static HttpClient createHttpClient(int connectionTimeout, int readTimeout) {
        // This legacy client is the one used for plain http URLs; the two timeouts go into its
        // connection parameters.
        HttpClient client = new DefaultHttpClient();
        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
        return client;
    }

    public static String post(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        return post (url, header, body, default_connectionTimeout, default_readTimeout);
    }

    public static String post(String url, Map<String, String> header, Map<String, Object> body,final int connectionTimeout, final int readTimeout) throws IOException {
        String data = "";
        HttpClient client = createHttpClient(connectionTimeout, readTimeout);
        // The cookie policy applies only to this legacy client, not the pooled TLS client that may
        // replace it below.
        HttpClientParams.setCookiePolicy(client.getParams(), "compatibility");

        HttpPost post = new HttpPost(url);
        //获取代理信息，无请求上下文时租户id为""
        String tenantId = RequestContext.get() != null ? RequestContext.get().getTenantId() : "";
        String host = SystemPropertyUtils.getProptyByTenant("cq.http.proxyHost", tenantId);
        if (StringUtils.isNotEmpty(host)) {
            //获取端口
            String portString = SystemPropertyUtils.getProptyByTenant("cq.http.proxyPort", tenantId);
            // A proxy is set only when both the host and a numeric port are configured for the
            // tenant; a host with a missing or non-numeric port sends directly.
            if (kd.bos.util.StringUtils.isNumericString(portString)) {
                final HttpHost proxy = new HttpHost(host, Integer.parseInt(portString), "http");
                RequestConfig defaultRequestConfig = RequestConfig.custom()
                        .setProxy(proxy)
                        .build();
                post.setConfig(defaultRequestConfig);
            }
        }
        URI uri = post.getURI();
        // For https the DefaultHttpClient built above is dropped in favour of a pooling TLS
        // client. The cookie policy set earlier does not carry over; the connect,
        // connection-request and socket timeouts are passed on.
        if (SCHEME_HTTPS.equals(uri.getScheme())) {
            client = wrapperHttpClient(connectionTimeout,readTimeout);
            if (client == null) {
                return data;
            }
        }

        try {
            if (header != null && header.size() != 0){
                Iterator<String> iterator = header.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    post.setHeader(key, header.get(key));
                }
            }

            if (body != null && body.size() != 0){
                Iterator<String> iterator = body.keySet().iterator();
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each body value must be non-null because toString is called on it; values
                    // are form-encoded as UTF-8.
                    String value = body.get(key).toString();
                    params.add(new BasicNameValuePair(key, value));
                }
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                post.setEntity(entity);
            }

            HttpResponse response = client.execute(post);

            // Any status other than 200 leaves data as the empty string, and the response body is
            // not read.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity resEntity = response.getEntity();

                Header respHeader = resEntity.getContentEncoding();
                // gzip and x-gzip encodings are unpacked explicitly before reading; any other
                // encoding is read as text by EntityUtils.
                if (respHeader != null && ("gzip".equalsIgnoreCase(respHeader.getValue()) || "x-gzip".equalsIgnoreCase(respHeader.getValue()))) {
                    GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);
                    InputStream in = gzipEntity.getContent();
                    data = getHTMLContent(in);
                } else {
                    data = EntityUtils.toString(resEntity);
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // Runs on both success and failure so the connection goes back to the client whatever
            // the outcome.
            post.releaseConnection();
        }
        return data;
    }

    private static String getClientSecret() {
        // The property holds an encoded value that Encrypters.decode turns into the plain secret;
        // an unset or empty property is returned unchanged.
        String clientSecret = System.getProperty("kdcloud_client_secret");
        if (StringUtils.isNotEmpty(clientSecret)) {
            clientSecret = Encrypters.decode(clientSecret);
        }
        return clientSecret;
    }

    private static String getCloudClientSecret() {
        String clientSecret = getClientSecret();
        if (StringUtils.isEmpty(clientSecret)) {
            // Falls back to the client_param default parameter only when the system property gives
            // nothing.
            clientSecret = DefaultParameterService.getDefaultValueByKey("client_param");
        }
        return clientSecret;
    }

    /**
     * Copies only the six known keys from the parsed JSON and ignores others. The three template
     * maps are cast without checking, so their entries must be locale name to id strings for later
     * lookups to work.
     */
    private SmsConfigInfo wrapData(Map<String, Object> data) {
        SmsConfigInfo smsConfigInfo = new SmsConfigInfo();
        if (data == null) {
            return smsConfigInfo;
        }

        if(data.get("seed_app") != null){
            smsConfigInfo.setSeedAppId(data.get("seed_app").toString());
        }

        if(data.get("seed_app_str") != null){
            smsConfigInfo.setSeedAppStr(data.get("seed_app_str").toString());
        }

        if(data.get("login_template") != null){
            smsConfigInfo.setSmsLoginTemplate((Map<String,String>)data.get("login_template"));
        }

        if(data.get("resetpwd_template") != null){
            smsConfigInfo.setSmsResetpwdTemplate((Map<String,String>)data.get("resetpwd_template"));
        }

        if(data.get("sign_str") != null){
            smsConfigInfo.setSignTemplate((Map<String,String>)data.get("sign_str"));
        }

        if(data.get("serviceId") != null){
            smsConfigInfo.setServiceId(data.get("serviceId").toString());
        }

        return smsConfigInfo;
    }

    private static String sign(String appSecret,String timestamp, String nonce,SortedMap<String, String> params) {
        // The signed text is the timestamp, then the nonce, then each non-empty value in key order
        // cut to its first 100 UTF-8 bytes. Every caller in this class passes an empty TreeMap, so
        // in practice only timestamp plus nonce is signed.
        StringBuilder signText = new StringBuilder();
        signText.append(timestamp).append(nonce);

        if (MapUtils.isNotEmpty(params)) {
            params.forEach( (k, v) -> {
                if (org.apache.commons.lang.StringUtils.isNotEmpty(v)) {
                    byte[] bytes = com.apusic.aas.util.codec.binary.StringUtils.getBytesUtf8(v);
                    signText.append(new String(bytes, 0, Math.min(bytes.length, 100), StandardCharsets.UTF_8));
                }
            });
        }
        // HMAC-SHA256 keyed by the UTF-8 bytes of the app secret, Base64-encoded; the result goes
        // into the x-acgw-sign header.
        return Base64.encodeBase64String((new HmacUtils(HmacAlgorithms.HMAC_SHA_256, com.apusic.aas.util.codec.binary.StringUtils.getBytesUtf8(appSecret)).hmac(com.apusic.aas.util.codec.binary.StringUtils.getBytesUtf8(signText.toString()))));
    }

    private boolean sendMessageByCloudPlatform(SmsConfigInfo smsConfigInfo, String phoneNumber, String message, String signature, Lang lang) throws Exception{
        String url = DefaultParameterService.getDefaultValueByKey("cloud_platform_sms_url");
        Map<String, String> header = new HashMap<>(8);
        // When the probe reports no direct access, the real host minus its scheme goes in the
        // x-acgw-target header and the request is sent to the getUrl() base instead.
        if (!checkNetWork(smsConfigInfo)) {
            header.put("x-acgw-target", getTargetUrl(url));
            url = getUrl();
        }
        Map<String, Object> body = new HashMap<>(8);

        String timestamp = (System.currentTimeMillis() + "");
        header.put("x-acgw-timestamp", timestamp);
        String nonce = kd.bos.login.utils.StringUtils.randomWord(32);
        header.put("x-acgw-nonce", nonce);
        header.put("x-acgw-appid", smsConfigInfo.getSmsAppId());
        SortedMap<String, String> params = new TreeMap<String, String>();
        // Signed with the SMS app secret obtained by setSmsAppSecret, whereas app creation and
        // lookup sign with the seed app secret.
        header.put("x-acgw-sign", sign(smsConfigInfo.getSmsAppStr(), timestamp, nonce, params));
        // Template lookup falls back in two steps. Example: lang en_US with no en_US entry gives
        // null, which is blank, so the zh_CN template is used. Without a lang the zh_CN entry is
        // used directly.
        String template = smsConfigInfo.getSmsLoginTemplate().get("zh_CN");
        if(lang != null) {
            template = smsConfigInfo.getSmsLoginTemplate().get(lang.name());
        }

        if(StringUtils.isBlank(template)){
            template = smsConfigInfo.getSmsLoginTemplate().get("zh_CN");
        }
        body.put("templateId", template);

        // Signature ids use the same language then zh_CN fallback as the template. The map may
        // hold entries added by setSignature from the signature table.
        String signId = smsConfigInfo.getSignTemplate().get("zh_CN");
        if(lang != null) {
            signId = smsConfigInfo.getSignTemplate().get(lang.name());
        }

        if(StringUtils.isBlank(signId)){
            signId = smsConfigInfo.getSignTemplate().get("zh_CN");
        }
        body.put("signId", signId);

        String countryCode = "86";
        // A number such as "852-12345678" yields country code "852" and phone "12345678"; with no
        // dash the country code stays 86. Only the first two dash-separated parts are used.
        if (phoneNumber.contains("-")) {
            String[] phoneArray = phoneNumber.split("-");
            countryCode = phoneArray[0];
            phoneNumber = phoneArray[1];
        }
        body.put("countryCode", countryCode);
        body.put("phone", phoneNumber);

        Map<String, String> templateParams = new HashMap<>(8);
        // The message argument is sent as the code template parameter rather than as free text;
        // time is a fixed string.
        templateParams.put("code", message);
        templateParams.put("time", "5");
        body.put("templateParams", templateParams);

        String response = HttpClientUtils.postAppJson(url + "/sms/service/sendSms", header, body);
        if (StringUtils.isNotBlank(response)) {
            JSONObject result = null;
            result = JSON.parseObject(response);

            // Success needs a JSON body whose errcode reads as "0"; any other parsed body is
            // logged and gives false, and a blank response also gives false.
            if(result != null && "0".equals(String.valueOf(result.get("errcode")))){
                return true;
            }

            logger.info(response);

        }

        return false;
    }

    private Map<String,String> createSmsAppSecretByCloudPlatform(SmsConfigInfo smsConfigInfo, Map<String, String> product) throws Exception {
        // A cached id skips createApp and goes straight to getApp, so within the cache window
        // repeated calls reuse one created app rather than registering new ones.
        String createAppId = loginCacheService.get("x-acgw-create-appid");
        Map<String,String> smsAppSrt = new HashMap<>(8);
        if(StringUtils.isBlank(createAppId)){
            String url = DefaultParameterService.getDefaultValueByKey("cloud_platform_mcapi_url");
            Map<String, String> header = new HashMap<>(8);
            if (!checkNetWork(smsConfigInfo)) {
                header.put("x-acgw-target", getTargetUrl(url));
                url = getUrl();
            }
            Map<String, Object> body = new HashMap<>(8);

            String timestamp = (System.currentTimeMillis() + "");
            header.put("x-acgw-timestamp", timestamp);
            String nonce = kd.bos.login.utils.StringUtils.randomWord(32);
            header.put("x-acgw-nonce", nonce);
            header.put("x-acgw-appid", smsConfigInfo.getSeedAppId());
            SortedMap<String, String> params = new TreeMap<String, String>();
            header.put("x-acgw-sign", sign(smsConfigInfo.getSeedAppStr(), timestamp, nonce, params));

            body = getBody(smsConfigInfo,product);

            String response = HttpClientUtils.postAppJson(url + "/seedapi/seedService/createApp", header, body);
            logger.info(response);

            if (StringUtils.isNotBlank(response)) {
                Map<String, Object> result = null;
                result = (Map<String, Object>) JSONUtils.cast(response, HashMap.class);

                if(result != null && "0".equals(String.valueOf(result.get("errcode")))){
                    result = (Map<String, Object>) result.get("data");
                    // A data object with no id produces the string "null", which is then cached
                    // and sent to getApp.
                    createAppId = result.get("id") + "";
                    loginCacheService.put("x-acgw-create-appid", createAppId, 600);
                    // The thread pauses five seconds after a successful creation, before the
                    // getApp lookup that follows.
                    Thread.sleep(5000);
                }
            }
        }

        // Runs even when creation failed, in which case createAppId is blank or null and getApp is
        // queried with that value.
        smsAppSrt = getSmsAppSecretByCloudPlatform(smsConfigInfo, createAppId, product);
        return smsAppSrt;
    }

    private Map<String,String> getSmsAppSecretByCloudPlatform(SmsConfigInfo smsConfigInfo, String createAppId, Map<String, String> product) throws Exception {
        Map<String,String> smsAppSrt = new HashMap<>(8);
        String url = DefaultParameterService.getDefaultValueByKey("cloud_platform_mcapi_url");
        Map<String, String> header = new HashMap<>(8);
        if (!checkNetWork(smsConfigInfo)) {
            header.put("x-acgw-target", getTargetUrl(url));
            url = getUrl();
        }
        Map<String, Object> body = new HashMap<>(8);

        String timestamp = (System.currentTimeMillis() + "");
        header.put("x-acgw-timestamp", timestamp);
        String nonce = kd.bos.login.utils.StringUtils.randomWord(32);
        header.put("x-acgw-nonce", nonce);
        header.put("x-acgw-appid", smsConfigInfo.getSeedAppId());
        SortedMap<String, String> params = new TreeMap<String, String>();
        header.put("x-acgw-sign", sign(smsConfigInfo.getSeedAppStr(), timestamp, nonce, params));

        body.put("id", createAppId);

        String response = HttpClientUtils.postAppJson(url + "/seedapi/seedService/getApp", header, body);
        if (StringUtils.isNotBlank(response)) {
            JSONObject json = JSON.parseObject(response);

            // On success the first element of data is used; its appInfo object becomes the stored
            // config after the secret is decrypted into appSrt and the encrypted secret field is
            // dropped.
            if("0".equals(json.getString("errcode"))){
                JSONArray array = json.getJSONArray("data");
                json = array.getJSONObject(0).getJSONObject("appInfo");
                json.put("appSrt", decryptGCM(smsConfigInfo.getSeedAppStr(),json.getString("secret")));
                if(product!=null && StringUtils.isNotBlank(product.get("prodInstCode"))){
                    json.put("prodInstCode", product.get("prodInstCode"));
                }
                json.remove("secret");

                // Needs a current RequestContext, since the account and tenant ids select which
                // account's default parameters are updated; this persisted value is what
                // setSmsAppSecret reads next time.
                Account currentCenter = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), RequestContext.get().getTenantId());
                DefaultParameterService.updateDefaultParamsConfig(currentCenter,"login_business_app_config",json.toJSONString());

                // The returned map carries the same fields as the persisted JSON, including appId
                // and appSrt for setSmsAppSecret.
                smsAppSrt = (Map<String, String>) JSONUtils.cast(json.toJSONString(), HashMap.class);
            }
        }

        return smsAppSrt;
    }

    /**
     * Builds the createApp request body: a fixed product line, and a single-entry product list
     * pairing the configured service id with the licence's productNo, softwareCode and
     * prodInstCode.
     */
    private Map<String, Object> getBody(SmsConfigInfo smsConfigInfo, Map<String, String> product) {
        Map<String, Object> body = new HashMap<>(8);
        body.put("prodLine", "cosmic");

        List<Map<String, Object>> list = new ArrayList<>(8);
        Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("serviceId", smsConfigInfo.getServiceId());

        Map<String, String> param = new HashMap<String, String>(8);
        param.put("code", product.get("productNo"));
        param.put("swCode", product.get("softwareCode"));
        param.put("instanceCode", product.get("prodInstCode"));

        map.put("prodInfo", param);

        list.add(map);
        body.put("prodList", list);

        return body;
    }


    private void setSignature(SmsConfigInfo smsConfigInfo, Lang lang) {
        QFilter[] filters = new QFilter[1];
        // Only signature rows whose status is "1" are loaded.
        filters[0] = new QFilter("status", "=", "1");

        DynamicObject[] array = BusinessDataServiceHelper.load("bos_sms_signature", "id,locale.number,name,signid", filters);
        Map<String,String> map = smsConfigInfo.getSignTemplate();
        for (DynamicObject data : array) {
            Object locale = data.get("locale.number");
            // Matches on the current thread's language from Lang.get(). When several rows share
            // that locale, the last one loaded wins, and the map from config is changed in place.
            if(locale != null && locale.equals(Lang.get().name())){
                map.put(Lang.get().name(), data.getString("signid"));
            }
        }

        if (MapUtils.isNotEmpty(map)) {
            smsConfigInfo.setSignTemplate(map);
        }
    }

    private static String decryptGCM(String key, String ciphertext) throws Exception{
        byte[] encrypted = java.util.Base64.getDecoder().decode(ciphertext);

        // 前16字节为IV，其余为密文
        byte[] iv = new byte[16];
        // Decoded input shorter than 16 bytes gives a negative length here and throws. With a
        // 128-bit tag the content must hold the ciphertext followed by the 16-byte tag. Example:
        // 60 decoded bytes give 16 IV bytes and 44 content bytes, which is 28 plaintext bytes plus
        // the tag.
        byte[] content = new byte[encrypted.length - iv.length];
        System.arraycopy(encrypted, 0, iv, 0, iv.length);
        System.arraycopy(encrypted, iv.length, content, 0, content.length);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key is the raw bytes of the seed app secret string, so that string must encode to
        // 16, 24 or 32 bytes for an AES key or init throws.
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);

        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

        // doFinal checks the GCM tag and throws if the data or key does not match, so a wrong seed
        // secret fails the whole app secret lookup.
        return new String(cipher.doFinal(content),"utf-8");
    }

    private static String getUrl() {
        // The base URL comes from the url system property, with a fixed default when that is
        // empty.
        String url = System.getProperty("url");

        try {
            if (org.apache.commons.lang.StringUtils.isEmpty(url)) {
                url = "https://api.sms-vendor.example";
            }

            if (!kd.bos.login.utils.StringUtils.isEmpty(url) && url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
        }catch (Exception e){
            DisCardUtil.discard();
        }

        return url;
    }

    // 探测能否直连云平台，结果缓存一小时
    private static boolean checkNetWork(SmsConfigInfo smsConfigInfo) throws IOException {
        String url = DefaultParameterService.getDefaultValueByKey("cloud_platform_mcapi_url");
        String flag = loginCacheService.get("cloud_platform_checkNetWork");
        // A cached "true" or "false" is returned without a new request; any other non-blank cached
        // text parses as false.
        if(StringUtils.isNotBlank(flag)){
            return Boolean.parseBoolean(flag);
        }

        Map<String, String> header = new HashMap<>(8);
        Map<String, Object> body = new HashMap<>(8);

        String timestamp = (System.currentTimeMillis() + "");
        header.put("x-acgw-timestamp", timestamp);
        String nonce = kd.bos.login.utils.StringUtils.randomWord(32);
        header.put("x-acgw-nonce", nonce);
        header.put("x-acgw-appid", smsConfigInfo.getSeedAppId());
        SortedMap<String, String> params = new TreeMap<String, String>();
        header.put("x-acgw-sign", sign(smsConfigInfo.getSeedAppStr(), timestamp, nonce, params));

        // The probe counts as reachable whenever postAppJson returns without throwing, whatever
        // the response says about this fixed id; only an exception marks the network as
        // unreachable.
        body.put("id", "67576678979");
        try {
            HttpClientUtils.postAppJson(url + "/seedapi/seedService/getApp", header, body);
            flag = "true";
        } catch (Exception e) {
            flag = "false";
        }

        loginCacheService.put("cloud_platform_checkNetWork", flag, 3600);

        return Boolean.parseBoolean(flag);
    }

    private static String getTargetUrl(String url) {
        String value = url;
        try {
            int length = "https://".length();
            value = value.substring(length, value.length());
        } catch (Exception e) {
            DisCardUtil.discard();
        }

        return value;
    }
}
