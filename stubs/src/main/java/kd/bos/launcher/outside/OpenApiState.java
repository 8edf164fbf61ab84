// Stand-in for an outside server: what an IM platform's open API keeps (apps, contacts, access tokens, one-time codes).
package kd.bos.launcher.outside;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * One platform's state, in memory: registered apps (id → secret), its contacts (user id → mobile, email), access tokens
 * and JS-API tickets of 2 hours, login codes valid 5 minutes and good for one exchange by the app they were issued for.
 */
public final class OpenApiState {

    static final long TOKEN_SECONDS = 7200L;
    private static final long CODE_MILLIS = 300_000L;

    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    /** token → app id, expiry */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    /** code → app id, user id, expiry */
    private final Map<String, Object[]> codes = new ConcurrentHashMap<>();
    /** app id → JS-API ticket */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();

    public void registerApp(String appId, String secret) {
        apps.put(appId, secret);
    }

    public void addUser(String userId, String mobile, String email) {
        Map<String, String> user = new HashMap<>(4);
        user.put("userId", userId);
        user.put("mobile", mobile);
        user.put("email", email);
        users.put(userId, user);
    }

    /** The platform's client of signed-in contact userId opening app appId (requestAuthCode): a one-time code. */
    public String issueCode(String appId, String userId) {
        if (!apps.containsKey(appId) || !users.containsKey(userId)) {
            throw new IllegalArgumentException("unknown app or user");
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, new Object[] {appId, userId, System.currentTimeMillis() + CODE_MILLIS});
        return code;
    }

    /**
     * GET authorize?appid=&userid=&redirect_uri=: the platform's client of contact userid opens the page redirect_uri in
     * app appid; sent there with a fresh code (issueCode). Other paths: 404.
     */
    void authorize(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!"/authorize".equals(req.getPathInfo())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String appId = req.getParameter("appid");
        String userId = req.getParameter("userid");
        String back = req.getParameter("redirect_uri");
        if (secret(appId) == null || user(userId) == null || back == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown appid or userid, or no redirect_uri");
            return;
        }
        resp.sendRedirect(append(back, "code", issueCode(appId, userId)));
    }

    /** The address with one more query parameter. */
    static String append(String url, String name, String value) {
        return url + (url.contains("?") ? "&" : "?") + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The secret of a registered app, else null. */
    String secret(String appId) {
        return appId == null ? null : apps.get(appId);
    }

    /** A new access token for the app, or null if the secret is wrong. */
    String token(String appId, String secret) {
        String known = secret(appId);
        return known == null || !known.equals(secret) ? null : tokenFor(appId);
    }

    /** A new access token (2 hours) held by owner: an app, or an account that signed in. */
    String tokenFor(String owner) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Object[] {owner, System.currentTimeMillis() + TOKEN_SECONDS * 1000});
        return token;
    }

    /** The owner a valid token was given to, else null. */
    String appOf(String token) {
        Object[] entry = token == null ? null : tokens.get(token);
        return entry == null || (Long) entry[1] < System.currentTimeMillis() ? null : (String) entry[0];
    }

    /** The contact a code of this app stands for (the code is used up), else null. */
    Map<String, String> takeCode(String appId, String code) {
        Object[] entry = code == null ? null : codes.remove(code);
        if (entry == null || !entry[0].equals(appId) || (Long) entry[2] < System.currentTimeMillis()) {
            return null;
        }
        return users.get(entry[1]);
    }

    Map<String, String> user(String userId) {
        return userId == null ? null : users.get(userId);
    }

    String ticket(String appId) {
        return tickets.computeIfAbsent(appId, k -> UUID.randomUUID().toString().replace("-", ""));
    }

    /** The platform's check of a page's JS-API config: SHA-1 of jsapi_ticket, noncestr, timestamp and url. */
    public boolean verifySignature(String appId, String url, String nonce, long timestamp, String signature) {
        String ticket = tickets.get(appId);
        return ticket != null && DigestUtils.sha1Hex("jsapi_ticket=" + ticket + "&noncestr=" + nonce + "&timestamp="
            + timestamp + "&url=" + url).equals(signature);
    }

    static JSONObject body(HttpServletRequest req) throws IOException {
        JSONObject body = JSON.parseObject(IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8));
        return body == null ? new JSONObject() : body;
    }

    static void write(HttpServletResponse resp, JSONObject answer) throws IOException {
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(answer.toJSONString());
    }
}
