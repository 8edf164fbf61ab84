// Stand-in for the host platform: authenticates open-API callers against the third-party apps of t_bas_open3rdapps.
package kd.bos.service.authorize;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.service.authorize.model.SignInfo;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.session.service.DBUtils;

/**
 * An app is an enabled row of t_bas_open3rdapps: fnumber is the app number, fsyspwd its secret (plain or
 * Encrypters-encoded); the app acts for the first user listed for it in t_bas_open3rdapps_user.
 * <ul>
 * <li>"2" digest: the app is signInfo's app id, else Base64-decoded signCode; signature =
 * Base64(HMAC-SHA256(secret, dateTime + "\n" + signatureNonce + "\n" + content)). Unknown app: message "invalidAppId".</li>
 * <li>"3" JWT (HS256 with the app's secret, app = jwtInfo's app number or claim iss): exp (epoch seconds) not passed,
 * claim accountId equal to jwtInfo's; userInfo = claim data.</li>
 * <li>"4" basic: signCode = Base64(appNumber + ":" + secret).</li>
 * </ul>
 * generateJWTToken issues such a JWT, valid for setting bos.svc.login.api.tokenTimeout seconds (default 7200).
 * checkIP: setting openapi.ipwhitelist.&lt;appNumber&gt; (comma list, "*" ends a prefix); unset allows every address.
 */
public class ApiAuthServiceImpl implements ApiAuthService {

    private static final String SELECT_APP =
            "select fid, fnumber, fsyspwd from t_bas_open3rdapps where fnumber = ? and fenable = '1'";
    private static final String SELECT_AGENT =
            "select fuserid from t_bas_open3rdapps_user where fappid = ? order by fid";

    @Override
    public AuthResult auth(AuthInfo authInfo) {
        try {
            String type = authInfo.getAuthType();
            if ("2".equals(type)) {
                return digest(authInfo.getAccountId(), authInfo.getSignCode(), authInfo.getSignInfo());
            } else if ("3".equals(type)) {
                return jwt(authInfo.getThirdAppNumber(), authInfo.getJwtInfo());
            } else if ("4".equals(type)) {
                return basic(authInfo.getAccountId(), authInfo.getSignCode());
            }
            return AuthResult.fail("unsupported authType: " + type);
        } catch (RuntimeException e) {
            return AuthResult.fail(e.getMessage());
        }
    }

    @Override
    public ApiCommonResult checkIP(ApiIpInfo ipInfo) {
        String list = SystemPropertyUtils.getProptyByTenant("openapi.ipwhitelist." + ipInfo.getThirdAppNumber(), null);
        if (list == null || list.trim().isEmpty()) {
            return new ApiCommonResult<String>().success(ipInfo.getIp());
        }
        for (String allowed : list.split(",")) {
            String a = allowed.trim();
            if (a.equals(ipInfo.getIp()) || (a.endsWith("*") && ipInfo.getIp() != null
                    && ipInfo.getIp().startsWith(a.substring(0, a.length() - 1)))) {
                return new ApiCommonResult<String>().success(ipInfo.getIp());
            }
        }
        return new ApiCommonResult<String>().fail("IP " + ipInfo.getIp() + " is not allowed for app "
                + ipInfo.getThirdAppNumber(), "403");
    }

    @Override
    public String generateJWTToken(JwtInfo<Map> jwtInfo) {
        App app = findApp(jwtInfo.getThirdAppNumber());
        if (app == null) {
            throw new KDException(LoginErrorCode.loginBizException, "invalidAppId");
        }
        long now = System.currentTimeMillis() / 1000;
        String timeout = SystemPropertyUtils.getProptyByTenant("bos.svc.login.api.tokenTimeout", jwtInfo.getTenantId());
        JSONObject claims = new JSONObject(true);
        claims.put("iss", app.number);
        claims.put("accountId", jwtInfo.getAccountId());
        claims.put("tenantId", jwtInfo.getTenantId());
        claims.put("authType", jwtInfo.getAuthType());
        claims.put("data", jwtInfo.getData());
        claims.put("iat", now);
        claims.put("exp", now + (timeout == null ? 7200 : Long.parseLong(timeout.trim())));
        String signingInput = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(claims.toJSONString().getBytes(StandardCharsets.UTF_8));
        return signingInput + "." + b64(hmac(app.secret, signingInput));
    }

    private AuthResult digest(String accountId, String signCode, SignInfo sign) {
        if (sign == null) {
            return AuthResult.fail("no signature");
        }
        String number = sign.getAppId() != null && !sign.getAppId().isEmpty() ? sign.getAppId() : decode(signCode);
        App app = findApp(number);
        if (app == null) {
            return AuthResult.fail("invalidAppId");
        }
        String text = sign.getDateTime() + "\n" + sign.getSignatureNonce() + "\n" + (sign.getContent() == null ? "" : sign.getContent());
        String expected = Base64.getEncoder().encodeToString(hmac(app.secret, text));
        if (sign.getSignature() == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                sign.getSignature().getBytes(StandardCharsets.UTF_8))) {
            return AuthResult.fail("invalid signature");
        }
        return success(app, accountId != null ? accountId : sign.getAccountId());
    }

    private AuthResult basic(String accountId, String signCode) {
        String pair = decode(signCode);
        int colon = pair == null ? -1 : pair.indexOf(':');
        App app = colon < 0 ? null : findApp(pair.substring(0, colon));
        if (app == null) {
            return AuthResult.fail("invalidAppId");
        }
        if (!MessageDigest.isEqual(app.secret.getBytes(StandardCharsets.UTF_8),
                pair.substring(colon + 1).getBytes(StandardCharsets.UTF_8))) {
            return AuthResult.fail("invalid app secret");
        }
        return success(app, accountId);
    }

    private AuthResult jwt(String appNumber, JwtInfo<?> info) {
        String[] parts = info == null || info.getJwt() == null ? new String[0] : info.getJwt().split("\\.");
        if (parts.length != 3) {
            return AuthResult.fail("invalid jwt");
        }
        JSONObject header = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
        JSONObject claims = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        String number = info.getThirdAppNumber() != null ? info.getThirdAppNumber() : appNumber != null ? appNumber : claims.getString("iss");
        App app = findApp(number);
        if (app == null) {
            return AuthResult.fail("invalidAppId");
        }
        byte[] expected = hmac(app.secret, parts[0] + "." + parts[1]);
        if (!"HS256".equals(header.getString("alg")) || !MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
            return AuthResult.fail("invalid jwt signature");
        }
        if (claims.getLongValue("exp") <= System.currentTimeMillis() / 1000) {
            return AuthResult.fail("jwt expired");
        }
        if (info.getAccountId() != null && !info.getAccountId().equals(claims.getString("accountId"))) {
            return AuthResult.fail("jwt is for another account");
        }
        AuthResult result = success(app, claims.getString("accountId"));
        Map<String, String> user = new HashMap<>();
        JSONObject data = claims.getJSONObject("data");
        if (data != null) {
            data.forEach((k, v) -> user.put(k, v == null ? null : String.valueOf(v)));
        }
        result.setUserInfo(user);
        return result;
    }

    private static AuthResult success(App app, String accountId) {
        AuthResult result = new AuthResult();
        result.setStatus(true);
        result.setAccountId(accountId);
        result.setThirdAppNumber(app.number);
        result.setThirdId(String.valueOf(app.id));
        result.setAgentUserId(DBUtils.query(null, DBRoute.basedata, SELECT_AGENT, new Object[] {app.id},
                rs -> rs.next() ? rs.getLong(1) : null));
        return result;
    }

    private static final class App {
        long id;
        String number;
        String secret;
    }

    private static App findApp(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        return DBUtils.query(null, DBRoute.basedata, SELECT_APP, new Object[] {number}, rs -> {
            if (!rs.next()) {
                return null;
            }
            App app = new App();
            app.id = rs.getLong("fid");
            app.number = rs.getString("fnumber");
            app.secret = Encrypters.decode(rs.getString("fsyspwd"));
            return app.secret == null || app.secret.isEmpty() ? null : app;
        });
    }

    private static String decode(String base64) {
        try {
            return base64 == null ? null : new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
