/*
 * Builds and checks LTPA-style single sign-on tokens for an account. Per-account settings (secret,
 * lifetime, user-name encoding) are cached in a static map. Both public entry points, generate and
 * verifyToken, first load those settings through genTenantConfig under a shared lock when the
 * cache lacks them, and genTenantConfig prefers a tenant-level auth config value as the secret.
 * generate writes a header, hex creation and expiry times and the user bytes, appends a digest
 * keyed with the Base64-decoded secret, and Base64-encodes the whole. verifyToken checks the
 * digest with the cached secret, then compares the embedded user name with the expected user
 * number.
 */
package kd.bos.login.sso;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.mc.tenant.LptaParameter;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SystemPropertyUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class LtpaTokenManager {
   private static Log logger = LogFactory.getLog(LtpaTokenManager.class);
   public static final String entityID_easconfig = "bas_easconfig";
   private static final String DOMINO_SECRET = "domino.secret";
   private static final String TOKEN_EXPIRATION = "token.expiration";
   private static final String ISLMBCSENCODE = "isLMBCSEncode";
   private static boolean existSSOConfig = true;
   /**
    * Cache keyed by account id; each value holds the keys "domino.secret", "token.expiration" and
    * "isLMBCSEncode", filled by genTenantConfig and read by every generate and verify path.
    */
   private static Map<String, Map<String, String>> config = new ConcurrentHashMap();
   /**
    * Serialises config rebuilds so concurrent logins for uncached accounts load their parameters
    * one at a time.
    */
   private static Object lockObj = new Object();

   /**
    * Ensures the account's settings are cached, then sets the expiry to now plus the configured
    * interval before delegating.
    */
   public static String generate(Account currentCenter, String user) {
      Map<String, String> tenantConfig = config.get(currentCenter.getAccountId());
      if (tenantConfig == null) {
         synchronized(lockObj) {
            try {
               genTenantConfig(currentCenter);
            } catch (Exception e) {
               throw new KDException(LoginErrorCode.loginBizException, new Object[]{e.getMessage()});
            }
         }
      }

      Date creationDate = new Date();
      Date expirationDate = new Date();
      tenantConfig = config.get(currentCenter.getAccountId());
      // The interval string is parsed as an int and multiplied by 60000 ms; e.g. "30" gives 30 ×
      // 60000 = 1,800,000 ms after creation.
      int interval = Integer.parseInt(tenantConfig.get("token.expiration"));
      expirationDate.setTime(creationDate.getTime() + 60000 * interval);
      return generate(currentCenter.getAccountId(), user, creationDate, expirationDate);
   }

   /**
    * Only the exact string "true" enables LMBCS encoding of the user name; any other or missing
    * value leaves UTF-8.
    */
   private static String generate(String tenantId, String user, Date tokenCreation, Date tokenExpires) {
      boolean isLMBCSEncode = false;
      Map<String, String> tenantConfig = config.get(tenantId);
      String isLMBC = tenantConfig.get("isLMBCSEncode");
      if (isLMBC != null && "true".equals(isLMBC)) {
         isLMBCSEncode = true;
      }

      return generate(tenantId, user, tokenCreation, tokenExpires, isLMBCSEncode);
   }

   /**
    * Token bytes are laid out as header, creation, expiry and user, followed by the digest
    * computed over those bytes plus the secret.
    */
   private static String generate(String tenantId, String user, Date tokenCreation, Date tokenExpires, boolean isLMBCSEncode) {
      LtpaToken ltpa = new LtpaToken();
      Calendar calendar = Calendar.getInstance();
      MessageDigest md = ltpa.getMessageDigest();
      ltpa.setHeader(new byte[]{0, 1, 2, 3});
      if (isLMBCSEncode) {
         try {
            ltpa.setUser(LMBCSUtil.getLMBCSLocalGroupBytes(user));
         } catch (UnsupportedEncodingException e) {
            logger.error(e);
         }
      } else {
         try {
            ltpa.setUser(user.getBytes("UTF-8"));
         } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            ltpa.setUser(user.getBytes());
         }
      }

      byte[] token = null;
      calendar.setTime(tokenCreation);
      // Times are stored as upper-case hex seconds: 1,700,000,000,000 ms becomes 1,700,000,000 s,
      // written as "6553F100".
      ltpa.setCreation(Long.toHexString((calendar.getTime().getTime()) / 1000L).toUpperCase().getBytes());
      calendar.setTime(tokenExpires);
      ltpa.setExpires(Long.toHexString(calendar.getTime().getTime() / 1000L).toUpperCase().getBytes());
      // concatenate starts from a null array, so the first call yields just the header.
      token = LMBCSUtil.concatenate(token, ltpa.getHeader());
      token = LMBCSUtil.concatenate(token, ltpa.getCreation());
      token = LMBCSUtil.concatenate(token, ltpa.getExpires());
      token = LMBCSUtil.concatenate(token, ltpa.getUser());
      // The digest covers the token fields first and the decoded secret last, because
      // digest(byte[]) feeds its argument in before finishing.
      md.update(token);
      Map<String, String> tenantConfig = config.get(tenantId);
      // The stored secret is Base64 text; its decoded bytes, not the text, go into the hash.
      byte[] digest = md.digest(Base64.decodeBase64(tenantConfig.get("domino.secret")));
      ltpa.setDigest(digest);
      token = LMBCSUtil.concatenate(token, digest);
      String tokenStr = Base64.encodeBase64String(token);
      StringBuilder result = new StringBuilder();
      // Joining the whitespace-delimited pieces removes any line breaks or spaces from the encoded
      // string.
      StringTokenizer st = new StringTokenizer(tokenStr);

      while(st.hasMoreTokens()) {
         result.append(st.nextToken());
      }

      return (new LtpaToken(result.toString())).toString();
   }

   /**
    * Checks the signature only: returns false when SSO config is flagged absent, otherwise
    * delegates to LtpaToken.isValid with the account's secret string.
    */
   private static boolean isValid(String tenantId, String ltpaToken) {
      if (!existSSOConfig) {
         return false;
      } else {
         LtpaToken ltpa = new LtpaToken(LtpaToken.decodeToken(ltpaToken));
         Map<String, String> tenantConfig = config.get(tenantId);
         boolean result = ltpa.isValid(tenantConfig.get("domino.secret"));
         if (!result) {
            logger.error("LTPA token compare false");
         }

         return result;
      }
   }

   /**
    * Returns false when the decoded token carries no user name; otherwise requires an exact,
    * case-sensitive match.
    */
   private static boolean compare(String tenantId, String token, String userNumber) {
      boolean result = false;
      LtpaToken lt = new LtpaToken(LtpaToken.decodeToken(token));
      String username = lt.getUsername();
      result = username == null ? false : username.equals(userNumber);
      if (!result) {
         logger.info("LTPA token compare false, userName: " + userNumber);
      }

      return result;
   }

   /**
    * Unlike generate, this also reloads settings when the cached secret is blank. It returns true
    * only when the signature is valid and the user name matches.
    */
   public static boolean verifyToken(Account currentCenter, String token, String userNumber) {
      Map<String, String> tenantConfig = config.get(currentCenter.getAccountId());
      if (tenantConfig == null || StringUtils.isBlank(tenantConfig.get("domino.secret"))) {
         synchronized(lockObj) {
            try {
               genTenantConfig(currentCenter);
            } catch (Exception e) {
               throw new KDException(LoginErrorCode.loginBizException, new Object[]{e.getMessage()});
            }
         }
      }

      boolean result = false;
      // The user check runs only after the signature check passes.
      boolean isValid = isValid(currentCenter.getAccountId(), LtpaToken.decodeToken(token));
      if (isValid) {
         result = compare(currentCenter.getAccountId(), LtpaToken.decodeToken(token), userNumber);
         if (!result) {
            logger.info("LTPA token compare false, userName: " + userNumber);
         }
      } else {
         logger.info("LTPA token isValid false,userName: " + userNumber);
      }

      return result;
   }

   /**
    * When no parameter exists for the account, nothing is cached. Each call replaces any previous
    * entry for the account id.
    */
   private static void genTenantConfig(Account currentAccount) {
      LptaParameter para = LoginMCService.create().getLptaParameter(currentAccount);
      if (para != null) {
         Map<String, String> tenantConfig = new ConcurrentHashMap(3);
         String secret = "";

         try {
            // Prefers the ltpa auth config value as secret; on exception or a blank value falls
            // back to the parameter's secret.
            secret = getLtpaAuthConfig(currentAccount);
            if (StringUtils.isBlank(secret)) {
               secret = para.getSecret();
            }
         } catch (Exception e) {
            logger.info("genTenantConfig", e);
            secret = para.getSecret();
         }

         tenantConfig.put("domino.secret", secret);
         tenantConfig.put("token.expiration", para.getExpiration());
         tenantConfig.put("isLMBCSEncode", para.getIsLMBCSEncode());
         config.put(currentAccount.getAccountId(), tenantConfig);
      }
   }

   /**
    * Looks up the tenant-scoped system property first, then the custom parameter cache; returns ""
    * when neither yields a non-blank value.
    */
   private static String getLtpaAuthConfig(Account currentAccount) {
      String authConfig = SystemPropertyUtils.getProptyByTenant("bos_svc_ltpa_auth_config", currentAccount.getTenantId());
      if (StringUtils.isNotBlank(authConfig)) {
         return authConfig;
      } else {
         CustomParam customParam = new CustomParam();
         Set<String> keySet = new HashSet(8);
         keySet.add("bos_svc_ltpa_auth_config");
         customParam.setSearchKeySet(keySet);
         Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
         if (map != null && map.size() > 0) {
            authConfig = map.get("bos_svc_ltpa_auth_config");
            return StringUtils.isBlank(authConfig) ? "" : authConfig;
         } else {
            return "";
         }
      }
   }
}
