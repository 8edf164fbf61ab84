/*
 * Serves default parameter values from T_BAS_DEFAULT_PARAMS through a cache whose entries expire
 * after 600. A static initializer preloads the table into the cache when the class loads, decoding
 * keys and values. Lookups check the cache first, then fall back to a per-account database query
 * and cache any non-empty result. Keys and values may be stored either plain or as reversed
 * Base64, so lookups query both key forms and decode what they read. Updates write to the database
 * and then evict the cached default-type key, so the next lookup reloads it.
 */
package kd.bos.login.user;

import java.sql.ResultSet;
import java.util.Base64;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.session.service.DBUtils;
import kd.bos.util.StringUtils;

public class DefaultParameterService {
	/**
	 * Type used when the caller gives none; it prefixes cache keys, so key "a" becomes
	 * "1_bos_svc_a".
	 */
	private static final String DEFAULT_TYPE = "1";
    private static Log logger = LogFactory.getLog(DefaultParameterService.class);
    private static LoginCacheService loginCacheService = new LoginCacheService();
    
    /**
     * Expiry passed to every cache put in this class.
     */
    private static final Integer TIME_EXPIRE = 600;
    
    static {
    	// Runs once when the class loads; a failure is only logged, so the class still loads and
    	// later lookups fall back to the database.
    	initAllDefault();
    }
    
    public static String getDefaultValueByKey(String key) {
    	return getDefaultValueByKey(key, DEFAULT_TYPE);
    }
    
    public static String getDefaultValueByKey(String key, String type) {
    	 String returnValue = null;
    	 String realKey = getKey(type, key);
    	 returnValue = loginCacheService.get(realKey);
         // The database fallback runs only on a cache miss and only when the request context holds
         // an account id; otherwise the method returns what the cache gave.
         if (StringUtils.isEmpty(returnValue) && RequestContext.get() != null && RequestContext.get().getAccountId() != null) {
             // The query matches on the key only, not the type, so the value found is cached under
             // whatever type the caller passed.
             returnValue = getDefaultParamsConfig(AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), RequestContext.get().getTenantId()), key);
             // Empty results are not cached, so a key with no value hits the database on every
             // call.
             if(StringUtils.isNotEmpty(returnValue)) {
            	 loginCacheService.put(getKey(type, key), returnValue, TIME_EXPIRE);
             }
         }
         return returnValue;
    }
    
    private static void initAllDefault() {
    	try {
	    	StringBuilder sql = new StringBuilder(
	    			"select fid, fparam_key,fparam_value, fparam_type  from T_BAS_DEFAULT_PARAMS ");
	    	ResultSetHandler rsh = (ResultSet rs) -> {
	    		while (rs.next()) {
		    		// The type is used as stored, while the key and value pass through decode, so
		    		// the cache holds plain text under type_bos_svc_key.
		    		loginCacheService.put(getKey(rs.getString("fparam_type"), decode(rs.getString("fparam_key"))), decode(rs.getString("fparam_value")), TIME_EXPIRE);    
	    		}
	    		return null;
	    	};
	    	Account account = LoginAccountFactory.createInstanceByRequestContext(Optional.empty()).getAccount();
	    	DBUtils.query(account, DBRoute.basedata, sql.toString(), null, rsh);
    	} catch (Exception e) {
            logger.info(e.toString());
    	}
    }
    
    /**
     * Builds the cache key as type + "_bos_svc_" + key; a null type throws from the StringBuilder
     * constructor.
     */
    private static String getKey(String type, String key) {
    	return new StringBuilder(type).append("_bos_svc_").append(key).toString();
    }

    /**
	 * Reverses the string and decodes it from Base64; returns the input unchanged if decoding fails.
	 */
	private static String decode(String data) {
		// Null or empty input yields an empty result rather than null.
		String result = "";
		if (StringUtils.isNotEmpty(data)) {
			result = new StringBuilder(data).reverse().toString();
			try {
				result = new String(java.util.Base64.getDecoder().decode(result));
			} catch (Exception e) {
				// Text that is not valid Base64 once reversed is returned unchanged, so rows
				// stored as plain text still read correctly.
				result = data;
			}
		}
		return result;
	}
    
    public static String getDefaultParamsConfig(Account account, String paramKey) {
    	StringBuilder sql = new StringBuilder(
    			"select fid, fparam_key,fparam_value, fparam_type  from T_BAS_DEFAULT_PARAMS where fparam_key = ? or fparam_key = ? ");
    	// Binds the key in both its plain and its encoded form, since a row may store either one.
    	Object[] params = { paramKey, encode(paramKey)};
    	Object paramValue = DBUtils.query(account, DBRoute.basedata, sql.toString(), params, rs -> {
    		String val = "";
    		// If several rows match, the value from the last row read wins.
    		while (rs.next()) {
    			val =  decode(rs.getString("fparam_value"));
    		}
    		return val;
    	});
    	
    	// A null or empty query result becomes an empty string, so this method does not return
    	// null.
    	return ObjectUtils.isEmpty(paramValue) ? "" : paramValue.toString();
    }
    
    /**
     * Encodes the string with Base64 and reverses the result; returns the input unchanged on failure.
     */
    private static String encode(String data) {
    	String result = "";
    	if (StringUtils.isNotEmpty(data)) {
    		try {
    			// Uses the platform default charset for getBytes, the same charset that decode
    			// uses when it builds its String.
    			result = new String(java.util.Base64.getEncoder().encode(data.getBytes()));
    			result = new StringBuilder(result).reverse().toString();
    		} catch (Exception e) {
    			result = data;
    		}
    	}
    	return result;
    }
    
    public static void updateDefaultParamsConfig(Account account, String fkey, String paramValue) {
    	// Matches only the plain key, not its encoded form, and writes the value exactly as given,
    	// without encoding it.
    	StringBuilder sql = new StringBuilder("update T_BAS_DEFAULT_PARAMS set fparam_value = ? where fparam_key = ? ");
    	Object[] params = { paramValue, fkey};
    	DBUtils.execute(account, DBRoute.basedata, sql.toString(), params);
    	// Evicts only the default-type entry; entries for this key cached under other types stay
    	// until they expire.
    	String realKey = getKey(DEFAULT_TYPE, fkey);
    	loginCacheService.remove(realKey);
    }
}
