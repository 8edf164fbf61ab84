/*
 * Static helpers for signing users in through the enterprise WeChat API: they fetch and cache corp
 * access tokens, exchange login codes for user ids, user tickets and user details, fetch JSAPI
 * tickets, read the corp id and secret from the tenant database, and answer callback verification
 * and push requests. Each HTTP helper builds a URL from a host chosen per account, per tenant or
 * from a built-in default, sends a GET or a JSON POST, and parses the reply into a HashMap with
 * fastjson. Many public calls come in pairs: a WithException variant that throws KDException
 * carrying a resource-keyed error code, and a wrapper that logs the exception and returns null.
 * Access tokens sit in three static maps guarded by lockObj, while JSAPI tickets are cached in
 * CacheLoginData keyed by access token. A code login usually gets a token first and then passes
 * the map from getUserByCode to getUserId, or it goes through appAuthtication, which hands both
 * token and user lookup to SkyUtils.
 */
package kd.bos.login.thirdauth.app.tencent;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import kd.bos.api.ApiRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.model.ThirdAuthApp;
import kd.bos.login.service.ThirdAppService;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.thirdauth.app.sky.SkyUtils;
import kd.bos.login.thirdauth.app.tencent.wechat.WXBizMsgCrypt;
import kd.bos.login.thirdauth.app.tencent.wechat.XMLParse;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.util.HttpClientUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WxqyhUtils {
	private static final String WEIXIN_TICKET = "weixinTicket";
    private static final String ERRCODE = "errcode";
    private static final String ERRMSG = "errmsg";
    private static final String LOGGER_ERROR_ACCESS_TOKEN_IS_NULL = "error ::: access_token is null !";
    private static Log logger = LogFactory.getLog(WxqyhUtils.class);
    /**
     * Token cache keyed by corp id concatenated with corp secret; the matching entries in the two
     * maps below hold expires_in in seconds as the server sent it and the fetch time in epoch
     * milliseconds.
     */
    private static HashMap<String, String> access_token_Map = new HashMap();
    private static HashMap<String, Long> access_token_expires_Map = new HashMap();
    private static HashMap<String, Long> access_token_time_Map = new HashMap();
    /**
     * Single monitor for the three token maps, so token fetches for different corps also wait on
     * each other.
     */
    private static Object lockObj = new Object();
    private static final String QYWX_HOST = "qywxhost";
    private static final String BOS_LOGIN = "bos-login";

    @Deprecated
    public static String getAccess_token(String corpid, String corpSecret) {
    	// A null account makes getHost fall back to the tenant property or the built-in default
    	// host.
    	return getAccess_token(corpid, corpSecret, null);
    }
    
    public static String getAccess_token(String corpid, String corpSecret, Account account) {
        try {
            // Any failure, including the KDException cases below, is logged at info level and
            // becomes null, so callers must null-check.
            return getAccessTokenWithException(corpid, corpSecret, account);
        } catch (Exception e) {
            logger.info("getAccess_token error", e);
            return null;
        }
    }

    public static String getAccessTokenWithException(String corpid, String corpSecret, Account account) throws Exception {
        // Blank or null corp id or secret fails before the cache or the network is touched.
        if (null == corpid || corpid.trim().isEmpty()) {
            throw new KDException(new ErrorCode("WxqyErrorMsg_1", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_1")), new Object[0]);
        }
        if (null == corpSecret || corpSecret.trim().isEmpty()) {
            throw new KDException(new ErrorCode("WxqyErrorMsg_2", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_2")), new Object[0]);
        }

        String key = corpid + corpSecret;
        //缓存只在锁内读写：accessToken 存在且在有效期内则直接返回
        synchronized (lockObj) {
            // Threads that waited while another thread fetched the token find it here and reuse
            // it instead of calling the token endpoint again.
            long current_time = System.currentTimeMillis();
            // A cached token is reused while elapsed milliseconds stay below expires_in * 1000 -
            // 30; for expires_in 7200, a token fetched at time T is reused until T + 7,199,970 ms
            // and refetched after that.
            if ((null != access_token_Map.get(key)) && (current_time - access_token_time_Map.get(key).longValue() < access_token_expires_Map.get(key).longValue() * 1000 - 30)) {
                logger.debug("from cache get access_token 2 ");
                return access_token_Map.get(key);
            }

            logger.debug("get access_token from wx ");
            // Corp id and secret are appended to the query string as given, with no encoding.
            StringBuilder access_token_url = new StringBuilder(getHost(account)).append("cgi-bin/gettoken?corpid=");
            access_token_url.append(corpid).append("&corpsecret=").append(corpSecret);
            HashMap map = null;
            String data = "";
            try {
                data = HttpClientUtils.get(access_token_url.toString());
                map = JSON.parseObject(data, HashMap.class);
            } catch (Exception e) {
                logger.info("getToken error", e);
                // A transport error whose message contains "timed out" maps to WxqyErrorMsg_10;
                // every other transport or parse error maps to WxqyErrorMsg_11.
                if (e.getMessage().contains("timed out")) {
                    throw new KDException(new ErrorCode("WxqyErrorMsg_10", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_10")), new Object[0]);
                }
                throw new KDException(new ErrorCode("WxqyErrorMsg_11", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_11")), new Object[0]);
            }
            if (map == null) {
                throw new KDException(new ErrorCode("WxqyErrorMsg_5", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_5")), new Object[0]);
            }
            // Any errcode other than 0 throws WxqyErrorMsg_12 with the raw reply text as the
            // message argument, and nothing is cached.
            if (!"0".equals(map.get("errcode").toString())) {
                throw new KDException(new ErrorCode("WxqyErrorMsg_12", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_12")), new Object[]{data});
            }
            // The token is stored before its expiry and fetch time, all inside the lock, so no
            // reader sees the new token without its timestamps.
            access_token_Map.put(key, map.get("access_token").toString());
            access_token_expires_Map.put(key, Long.valueOf(map.get("expires_in").toString()));
            access_token_time_Map.put(key, Long.valueOf(System.currentTimeMillis()));
            return map.get("access_token").toString();
        }
    }

    @Deprecated
	public static String getUserIdByMicroWx(String access_token, String code) {
        if (null == code || code.trim().isEmpty()) {
            return null;
        }
        if (null == access_token || access_token.trim().isEmpty()) {
            return null;
        }
    	return getUserIdMicroParams(access_token, code, null);
    }
    
    /**
     * Failures are logged and turned into null, so a null result cannot tell a rejected code from
     * a network error.
     */
    public static String getUserIdByMicroWx(String access_token, String code, Account account) {
        try {
            return getUserIdByMicroWxWithException(access_token, code, account);
        } catch (Exception e) {
            logger.info("getUserIdByMicroWx error", e);
            return null;
        }
    }
    
    public static String getUserIdByMicroWxWithException(String access_token, String code, Account account) throws Exception {
        // Blank code or token returns null rather than throwing, even in this throwing variant.
        if (null == code || code.trim().isEmpty()) {
            return null;
        }
        if (null == access_token || access_token.trim().isEmpty()) {
            return null;
        }
        return getUserIdMicroParams(access_token, code, account);
    }
    
    private static String getUserIdMicroParams(String access_token, String code, Account account) {
        StringBuilder getUserId_url = new StringBuilder(getHost(account)).append("cgi-bin/miniprogram/jscode2session?access_token=");
        getUserId_url.append(access_token).append("&js_code=").append(code).append("&grant_type=authorization_code");
        HashMap<String, String> map = null;
        String data  = "";
        try {
            data = HttpClientUtils.get(getUserId_url.toString());
            map = JSON.parseObject(data, HashMap.class);
        } catch (Exception e) {
            logger.info("getUserIdMicroParams error", e);
            // A transport or parse failure is rethrown as error code "10006" carrying the cause's
            // message.
            throw new KDException(new ErrorCode("10006", e.getMessage()), new Object[0]);
        }
        if (map == null) {
            return null;
        }
        // String.valueOf makes both a numeric and a textual errcode compare as "0", and a missing
        // errcode becomes "null", which goes on to the raw-text checks below.
        if ("0".equals(String.valueOf((Object) map.get("errcode")))) {
            logger.info("wxqyh jscode2session corpid: " + map.get("corpid"));
            return (String) map.get("userid");
        }
        // Only these two errcodes return null without throwing; the check searches the raw reply
        // text, so it matches only when no space separates the colon from the number.
        if(data.contains("\"errcode\":40029") || data.contains("\"errcode\":42022")) {
            return null;
        }
        // Any other error reply throws, with the full reply text formatted into the localized
        // message.
        throw new KDException(new ErrorCode("error msg", String.format(ResManager.loadKDString("获取用户ID失败，详情：%s", "WxqyhUtils_2", BOS_LOGIN, new Object[0]), data)), new Object[0]);
    }

    /**
     * A null account resolves the host from the tenant-level property; otherwise the account's
     * common parameters are consulted first.
     */
    private static String getHost(Account account) {
    	String qywxhHost = "";
    	if(null == account) {
    		qywxhHost = getQywxhHost();
    	} else {
    		qywxhHost = getQywxhHost(account);
    	}
		return qywxhHost;
	}
    
    @Deprecated
    public static String getUserId(String access_token, String code) {
    	return getUserId(access_token, code, null);
    }

    /**
     * Blank inputs give null; note that the private helper takes code before token, the reverse of
     * this method's parameters.
     */
    public static String getUserId(String access_token, String code, Account account) {
        if (null == code || code.trim().isEmpty()) {
            return null;
        }
        if (null == access_token || access_token.trim().isEmpty()) {
            return null;
        }
        return getUserIdParams(code, access_token, account);
    }

    private static String getUserIdParams(String code, String access_token, Account account) {
        StringBuilder getUserId_url = new StringBuilder(getHost(account)).append("cgi-bin/user/getuserinfo?access_token=");
        getUserId_url.append(access_token).append("&code=").append(code);
        HashMap<String, Object> map = null;
        try {
            String data = HttpClientUtils.get(getUserId_url.toString());
            map = JSON.parseObject(data, HashMap.class);
        } catch (Exception e) {
            // Transport or parse failures are only logged, leaving map null so the method returns
            // null.
            logger.error(e);
        }
        if (map == null) {
            return null;
        }
        // The success branch reads "UserId" with a capital U; a success reply without that key
        // returns null.
        if (("0".equals(String.valueOf(map.get("errcode")))) || ("0".equals(map.get("errcode").toString()))) {
            if (null != map.get("UserId")) {
                return map.get("UserId").toString();
            }
            return null;
        }

        // Error replies are logged and reported as null rather than thrown.
        logger.info("WxqyhUtils.errmsg：" + map.get("errmsg"));
        return null;
    }

    @Deprecated
    public static HashMap<String, Object> getUserInfo(String access_token, String userId) {
    	return getUserInfo(access_token, userId, null);
    }
    
    public static HashMap<String, Object> getUserInfo(String access_token, String userId, Account account) {
        try {
            return getUserInfoWithException(access_token, userId, account);
        } catch (Exception e) {
            logger.info("getUserInfo error", e);
            return null;
        }
    }

    /**
     * Blank user id or token returns null before any request is made.
     */
    public static HashMap<String, Object> getUserInfoWithException(String access_token, String userId, Account account) throws Exception {
        if (null == userId || userId.trim().isEmpty()) {
            return null;
        }
        if (null == access_token || access_token.trim().isEmpty()) {
            return null;
        }
        return getUserInfoParams(access_token, userId, account);
    }

    private static HashMap<String, Object> getUserInfoParams(String access_token, String userId, Account account) throws Exception {
        StringBuilder getUserInfo_url = new StringBuilder(getHost(account)).append("cgi-bin/user/get?access_token=");
        getUserInfo_url.append(access_token).append("&userid=").append(userId);
        HashMap<String, Object> map = null;
        try {
            String data = HttpClientUtils.get(getUserInfo_url.toString());
            map = JSON.parseObject(data, HashMap.class);
        } catch (Exception e) {
            // Only timeouts are translated, to WxqyErrorMsg_13; other exceptions propagate
            // unchanged.
            if (e.getMessage().contains("timed out")) {
                throw new KDException(new ErrorCode("WxqyErrorMsg_13", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_13")), new Object[0]);
            }
            throw e;
        }
        // The parsed reply is returned without checking errcode, so callers receive error replies
        // as ordinary maps.
        return map;
    }
    
    @Deprecated
	public static String getWeixinTicket(String accessToken) {
    	String ticket = null;
        if (StringUtils.isNotEmpty(accessToken)) {
            // A non-empty ticket cached under this access token is returned without an HTTP call.
            ticket = CacheLoginData.getAttribute(WEIXIN_TICKET, accessToken);

            if (kd.bos.util.StringUtils.isNotEmpty(ticket)) {
                return ticket;
            }

            StringBuilder access_token_url = new StringBuilder(getQywxhHost()).append("cgi-bin/get_jsapi_ticket?access_token=");

            access_token_url.append(accessToken);

            HashMap<String, Object> map = null;
            try {
                String data = HttpClientUtils.get(access_token_url.toString());
                map = JSON.parseObject(data, HashMap.class);
            } catch (Exception e) {
                // Failures are logged and the method then returns null through the map check
                // below.
                logger.error(e);
            }

            if (map == null) {
                return null;
            }
            // A non-zero errcode throws loginBizException carrying the server's errmsg.
            if (!"0".equals(map.get(ERRCODE).toString())) {
                throw new KDException(LoginErrorCode.loginBizException, new Object[]{map.get(ERRMSG).toString()});
            }

            ticket = StringUtils.getStringValue(map.get("ticket"));

            // An empty expires_in is treated as "0".
            String expiresIn = kd.bos.util.StringUtils.isNotEmpty(map.get("expires_in").toString()) ? map.get("expires_in").toString() : "0";

            // The cache lifetime is expires_in minus 1800, so 7200 gives 5400, while "0" gives
            // -1800.
            CacheLoginData.setAttribute(WEIXIN_TICKET, accessToken, ticket, Integer.parseInt(expiresIn) - 1800);
        }
        return ticket;
	}
    
    /**
     * Same flow as the deprecated overload, except that the host comes from getHost(account)
     * rather than from the tenant property alone.
     */
    public static String getWeixinTicket(String accessToken, Account account) {
    	String ticket = null;
        if (StringUtils.isNotEmpty(accessToken)) {
            ticket = CacheLoginData.getAttribute(WEIXIN_TICKET, accessToken);

            if (kd.bos.util.StringUtils.isNotEmpty(ticket)) {
                return ticket;
            }

            StringBuilder access_token_url = new StringBuilder(getHost(account)).append("cgi-bin/get_jsapi_ticket?access_token=");

            access_token_url.append(accessToken);

            HashMap<String, Object> map = null;
            try {
                String data = HttpClientUtils.get(access_token_url.toString());
                map = JSON.parseObject(data, HashMap.class);
            } catch (Exception e) {
                logger.error(e);
            }

            if (map == null) {
                return null;
            }
            if (!"0".equals(map.get(ERRCODE).toString())) {
                throw new KDException(LoginErrorCode.loginBizException, new Object[]{map.get(ERRMSG).toString()});
            }

            ticket = StringUtils.getStringValue(map.get("ticket"));

            String expiresIn = kd.bos.util.StringUtils.isNotEmpty(map.get("expires_in").toString()) ? map.get("expires_in").toString() : "0";

            CacheLoginData.setAttribute(WEIXIN_TICKET, accessToken, ticket, Integer.parseInt(expiresIn) - 1800);
        }
        return ticket;
    }

    public static CorpObj getCorpSecret(Account currentCenter) {
        // Without tenant database properties the method throws configNotFound before opening a
        // connection.
        Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
        if (dataBaseProperties == null) {
            throw new KDException(BosErrorCode.configNotFound, new Object[]{ErrorCodeUtils.getDBGetError()});
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        CorpObj corpObj = null;
        try {
            conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);

            String sql = "select fcorpsecret,fcorpid  from t_bas_wxqyh ";
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            // Only the first row is read; an empty table leaves corpObj null, which is what the
            // caller gets back.
            if (rs.next()) {
                corpObj = new CorpObj();
                corpObj.setCorpId(rs.getString("fcorpid"));
                corpObj.setCorpSecret(rs.getString("fcorpsecret"));
            }
        } catch (Exception e) {
            // Any failure, including connection or query errors, is wrapped as sQLConnection with
            // the cause's message appended.
            throw new KDException(e, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage()});
        } finally {
            // Runs on both success and failure, so the result set, statement and connection are
            // released either way.
            SQLUtils.cleanup(rs, pstmt, conn);
        }
        return corpObj;
    }
    
    public static String getWxWorkOPHost() {
        String host = "https://open.work.weixin.qq.com/";
        RequestContext rc = RequestContext.get();
        // The per-tenant property qywxh_open_host overrides the default; with no request context
        // the lookup gets a null tenant id.
        String hostString = SystemPropertyUtils.getProptyByTenant("qywxh_open_host", (rc != null) ? (rc.getTenantId()) : (null));
        if(StringUtils.isNotEmpty(hostString)) {
        	host = hostString;
        }
        logger.info("qywxh_open_host:" + host);
        return host;
    }

    @Deprecated
    public static String getQywxhHost() {
    	String host = "https://qyapi.weixin.qq.com/";
        RequestContext rc = RequestContext.get();
        // Same override rule as the open host, using the qywxh_host property.
        String hostString = SystemPropertyUtils.getProptyByTenant("qywxh_host", (rc != null) ? (rc.getTenantId()) : (null));
        if(StringUtils.isNotEmpty(hostString)) {
        	host = hostString;
        }
        logger.info("qywxh_host:" + host);
        return host;
    }

    @Deprecated
	public static Map<String, Object> getUserByCode(String access_token, String code) {
		// Blank code or token returns null before any request is made.
		if (null == code || code.trim().isEmpty()) {
            return null;
        }
        if (null == access_token || access_token.trim().isEmpty()) {
            return null;
        }
        StringBuilder getUserId_url = new StringBuilder(getQywxhHost()).append("cgi-bin/user/getuserinfo?access_token=");
        getUserId_url.append(access_token).append("&code=").append(code);
        HashMap<String, Object> map = null;
        try {
            String data = HttpClientUtils.get(getUserId_url.toString());
            logger.info("WxqyhUtils企业微信请求返回值：" + data);
            map = JSON.parseObject(data, HashMap.class);
        } catch (Exception e) {
            // Failures are logged and yield a null map; a successful parse is returned raw, error
            // replies included.
            logger.error(e);
        }

        return map;
    }
    
    public static Map<String, Object> getUserByCode(String access_token, String code, Account account) {
    	try {
			// Wraps the throwing variant, logging any exception and returning null.
			return getUserByCodeWithException(access_token, code, account);
		} catch (Exception e) {
			logger.info("getUserByCode error", e);
			return null;
		}
	}
    
	public static Map<String, Object> getUserByCodeWithException(String access_token, String code, Account account) throws Exception {
		if (null == code || code.trim().isEmpty()) {
            return null;
        }
        if (null == access_token || access_token.trim().isEmpty()) {
            return null;
        }
        StringBuilder getUserId_url = new StringBuilder(getHost(account)).append("cgi-bin/user/getuserinfo?access_token=");
        getUserId_url.append(access_token).append("&code=").append(code);
        HashMap<String, Object> map = null;
        try {
            String data = HttpClientUtils.get(getUserId_url.toString());
            // The full reply text is logged at info level before parsing.
            logger.info("WxqyhUtils企业微信请求返回值：" + data);
            map = JSON.parseObject(data, HashMap.class);
        } catch (Exception e) {
        	// Timeouts throw WxqyErrorMsg_13; any other failure is logged and returns a null map
        	// instead of throwing.
        	if (e.getMessage().contains("timed out")) {
                throw new KDException(new ErrorCode("WxqyErrorMsg_13", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_13")), new Object[0]);
            }
            logger.info("WxqyhUtils.getUserByCodeWithException#", e);
        }
        
        return map;
	}
	
	public static String getUserId(Map<String, Object> map) {
		try {
			// Wraps the throwing variant, logging any exception and returning null.
			return getUserIdWithException(map);
		} catch (Exception e) {
			logger.info("getUserId error", e);
			return null;
		}
	}
	
    public static String getUserIdWithException(Map<String, Object> map) throws Exception {
        // A null map, as left by a failed getUserByCode, gives null instead of an error.
        if (map == null) {
            return null;
        }
        String msg = "";
        String resourceid ="";
        // String.valueOf turns a missing errcode into "null", which is not "0" and falls through
        // to the WxqyErrorMsg_16 default branch.
        String errCode = String.valueOf(map.get("errcode"));
        if (("0".equals(errCode))) {
            if (null != map.get("UserId")) {
                return map.get("UserId").toString();
            }
            return null;
        }       
        // Each listed errcode picks its own resource key; for example errcode 40013 throws
        // WxqyErrorMsg_14, and an unlisted errcode throws WxqyErrorMsg_16.
        if ("60020".equals(errCode)) {
            msg = WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_17");
            resourceid = "WxqyErrorMsg_17";
        }else if ("40013".equals(errCode)) {
            msg = WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_14");
            resourceid = "WxqyErrorMsg_14";
        } else if ("40001".equals(errCode)) {
        	msg = WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_15");
        	resourceid = "WxqyErrorMsg_15";
        } else {
            msg = WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_16");
            resourceid = "WxqyErrorMsg_16";            
        }
        logger.info("WxqyhUtils.errmsg：" + map.get("errmsg"));
        // The whole reply map, serialized to JSON, is passed as the message argument.
        throw new KDException(new ErrorCode(resourceid, msg), new Object[]{JSONUtils.toString(map)});
    }

    public static String getUserTicket(Map<String, Object> map) {
    	try {
			return getUserTicketWithException(map);
		} catch (Exception e) {
			logger.info("getUserTicket error", e);
			return null;
		}
    }
    
    /**
     * Reads user_ticket from a reply such as the map from getUserByCode; a success reply without
     * that field gives null.
     */
    public static String getUserTicketWithException(Map<String, Object> map) throws Exception {
        if (map == null) {
            return null;
        }
        if (("0".equals(String.valueOf(map.get("errcode"))))) {
            if (null != map.get("user_ticket")) {
                return map.get("user_ticket").toString();
            }
            return null;
        }

        logger.info("WxqyhUtils.errmsg：" + map.get("errmsg"));
        // Any non-zero or missing errcode throws WxqyErrorMsg_18 with the reply as JSON.
        throw new KDException(new ErrorCode("WxqyErrorMsg_18", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_18")), new Object[]{JSONUtils.toString(map)});
    }

    /**
     * Applies the same success check as getUserTicketWithException and returns the user_ticket
     * field, but an error reply is logged and gives null.
     */
    public static String getUserInfoByTicket(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        if (("0".equals(String.valueOf(map.get("errcode"))))) {
            if (null != map.get("user_ticket")) {
                return map.get("user_ticket").toString();
            }
            return null;
        }

        logger.info("WxqyhUtils.errmsg：" + map.get("errmsg"));
        return null;
    }

    @Deprecated
	public static HashMap<String, Object> getUserInfoByTicket(String accessToken, String userTicket) {
    	try {
			// Wraps the throwing variant, logging any exception and returning null.
			return getUserInfoByTicketWithException(accessToken, userTicket);
		} catch (Exception e) {
			logger.info("getUserInfoByTicket error", e);
			return null;
		}
	}
    
    public static HashMap<String, Object> getUserInfoByTicketWithException(String accessToken, String userTicket) throws Exception {
    	// The host comes from the account of the current RequestContext, so this must run where
    	// RequestContext.get() is set.
    	StringBuilder getUserInfo_url = new StringBuilder(getQywxhHost(AccountUtils.getAccountById(RequestContext.get().getAccountId()))).append("cgi-bin/user/getuserdetail?access_token=");
        getUserInfo_url.append(accessToken);
        HashMap<String, Object> map = null;
        String data = "";
        try {
            Map<String, String> header = new HashMap<>(8);
            Map<String,Object> body = new HashMap<>(16);
            body.put("user_ticket", userTicket);
            // The ticket is sent as the JSON body {"user_ticket": ...} with no extra headers.
            data = HttpClientUtils.postjson(getUserInfo_url.toString(), header, JSONUtils.toString(body));
            map = JSON.parseObject(data, HashMap.class);
        } catch (Exception e) {
            // Timeouts throw WxqyErrorMsg_19; other failures propagate unchanged.
            if (e.getMessage().contains("timed out")) {
                throw new KDException(new ErrorCode("WxqyErrorMsg_19", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_19")), new Object[0]);
            }
            throw e;
        }
        
        // A null parse result gives null; a non-zero errcode throws WxqyErrorMsg_20 with the raw
        // reply text.
        if (map == null || !("0".equals(map.get("errcode").toString()))) {
        	if (map != null) {
        		throw new KDException(new ErrorCode("WxqyErrorMsg_20", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_20")), new Object[]{data});
        	}
        	
        	return null;
        }
        
        return map;
	}

	public static String dealWechatPushData(WXBizMsgCrypt wxcpt, String msgSig, String verifyTimeStamp,
			String verifyNonce) {
		String result = "error";
		ApiRequestContext ctx = ApiRequestContext.get();
		// The encrypted push body is read from the current API request context, not from a
		// parameter.
		String receiveMsg = ctx.getPostData();
		try {
			if (org.apache.commons.lang.StringUtils.isNotEmpty(receiveMsg)) {
				// Decryption checks the message signature against the timestamp and nonce; a
				// failure throws into the catch and leaves the result "error".
				String msg = wxcpt.DecryptMsg(msgSig, verifyTimeStamp, verifyNonce, receiveMsg);
				Element root = XMLParse.getDocumentElement(msg);
				NodeList nodelist_info_type = root.getElementsByTagName("InfoType");
				// Only the first InfoType element is read; if it is absent, the resulting
				// exception also yields "error".
				String infoType = nodelist_info_type.item(0).getTextContent();
				switch (infoType) {
					case "suite_ticket":
						break;
					case "create_auth":
						NodeList nodelist_code = root.getElementsByTagName("AuthCode");
						nodelist_code.item(0).getTextContent();
						break;
					case "reset_permanent_code":
						break;
					default:
						break;
				}
				// Any InfoType that decrypts and parses counts as success, including unknown ones
				// handled by the default branch.
				result = "success";
			}
		} catch (Exception e) {
			// Errors are logged at info level only, and the caller receives the "error" string.
			logger.info("verifyurl: " + e);
		}

		return result;
	}

	public static String verifyURL(WXBizMsgCrypt wxcpt, String msgSig, String verifyTimeStamp,
			String verifyNonce, String verifyEchoStr) {
		String echoStr = "error";
		try {
			// On success the decrypted echo string is returned for the caller to send back; if
			// verification throws, "error" is returned.
			echoStr = wxcpt.VerifyURL(msgSig, verifyTimeStamp, verifyNonce, verifyEchoStr);
			logger.info("verifyurl echostr: " + echoStr);
		} catch (Exception e) {
			logger.info("verifyurl echostr: " + e);
		}

		return echoStr;
	}
	
	/**
	 * 得到企业微信API访问域名
	 */
	public static String getQywxhHost(Account currentCenter) {
		String host = "https://qyapi.weixin.qq.com/";
		// Host precedence is the account's qywxhost common parameter, then the tenant's qywxh_host
		// property, then the built-in default.
		Map<String, Object> parameters = ParametersUtils.getCommonParameters(currentCenter);
		if (null == parameters) {
			// When the account has no common parameters at all, the tenant or default host is
			// returned without passing through getPathString.
			return getQywxhHost();
		}
		if (null == parameters.get(QYWX_HOST) || "".equals(parameters.get(QYWX_HOST))) {
			host = getQywxhHost();
		} else {
			host = String.valueOf(parameters.get(QYWX_HOST));
		}
		// Both the parameter value and the fallback host pass through LoginUtils.getPathString
		// before being returned.
		String qiwxHost = LoginUtils.getPathString(host);
		logger.info("qywxh_host:" + qiwxHost);
		return qiwxHost;
	}
	
	public static AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter,
			String code, String corpId) {
		// The result starts as a failure and becomes a success only when a user id is found.
		AppAuthResult result = new AppAuthResult();
		result.setSucceed(false);
		String corpSecret = null;
		// The secret comes from the first third-app config row for this corp id with type 3,
		// otherwise from the first row of getBasQywxh.
		DynamicObject[] data = ThirdAppService.getThirdappsConfigByCorpid(corpId, 3L);
		if (data != null && data.length > 0) {
			corpSecret = String.valueOf((Object) data[0].get("corpsecret"));
		} else {
			data = ThirdAppService.getBasQywxh(corpId);
			if (data != null && data.length > 0) {
				corpSecret = String.valueOf((Object) data[0].get("corpsecret"));
			}
		}
		// An empty token ends the attempt with an error message and skips the user lookup.
		String accessToken = getSkyAccessToken(currentCenter, corpId, corpSecret);
		if(StringUtils.isEmpty(accessToken)) {
			result.setErrorMessage("wxqyh：access_token is null !");
			return result;
		}
		String userId = getSkyUserInfo(currentCenter, accessToken, code, corpId, corpSecret);
		// An empty user id leaves the result failed with no error message set.
		if (StringUtils.isNotEmpty(userId)) {
			result.setSucceed(true);
			result.setUserType(UserType.USER_ID);
			result.setUserFlag(userId);
		}
		return result;
	}
	
	private static String getSkyAccessToken(Account currentCenter, String corpId, String corpSecret) {
		// Both Sky helpers build the same ThirdAuthApp: this corp id and secret, entry role "1",
		// and the ERP role from SkyUtils.getSystemEnv.
		ThirdAuthApp thirdAuthAppInfo = new ThirdAuthApp();
		thirdAuthAppInfo.setCorpId(corpId);
		thirdAuthAppInfo.setSecret(corpSecret);
		thirdAuthAppInfo.setEntryRole("1");
		thirdAuthAppInfo.setErpRole(SkyUtils.getSystemEnv());
		return SkyUtils.getSkyAccessToken(currentCenter, thirdAuthAppInfo);
	}

	private static String getSkyUserInfo(Account currentCenter, String accessToken, String code, String corpId,
			String corpSecret) {
		ThirdAuthApp thirdAuthApp = new ThirdAuthApp();
		thirdAuthApp.setCorpId(corpId);
		thirdAuthApp.setEntryRole("1");
		thirdAuthApp.setSecret(corpSecret);
		thirdAuthApp.setErpRole(SkyUtils.getSystemEnv());
		// The access token from getSkyAccessToken and the login code are exchanged for a user id
		// by SkyUtils.
		return SkyUtils.getSkyUserInfo(currentCenter, accessToken, code, thirdAuthApp);
	}
	
}
