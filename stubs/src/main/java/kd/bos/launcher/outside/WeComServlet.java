// Stand-in for an outside server: the WeCom (企业微信) open API and its QR-login page, as WxqyhUtils and LoginAction call them.
package kd.bos.launcher.outside;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * GET cgi-bin/gettoken?corpid=&corpsecret= gives a registered app an access token (2 hours);
 * GET cgi-bin/user/getuserinfo?access_token=&code= names the member a code of that corp stands for (once, 5 minutes);
 * GET cgi-bin/user/get?access_token=&userid= the member's details (mobile, email only where the member has them);
 * GET wwopen/sso/qrConnect?appid=&agentid=&redirect_uri= the QR page of a registered corp; with &userid= the member
 * confirmed the scan on the phone: the browser is sent to redirect_uri with a fresh code, state and appid;
 * GET connect/oauth2/authorize?appid=&redirect_uri=&state=&userid=: the WeCom app of member userid opens the module's
 * page redirect_uri, sent there with a fresh code and state.
 * Apps and members come from registerApp / addMember (demo state: outside-data.json); codes from issueCode.
 * Answers as WeCom does: {"errcode":0,"errmsg":"ok",...}.
 * verifyCallbackUrl does what WeCom does when an admin saves an app's callback address.
 */
public class WeComServlet extends HttpServlet {

    private static final long TOKEN_MILLIS = 7_200_000L;
    private static final long CODE_MILLIS = 300_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** corp id → its apps' secrets */
    private static final Map<String, Map<String, String>> APPS = new ConcurrentHashMap<>();
    /** corp id → user id → member */
    private static final Map<String, Map<String, JSONObject>> MEMBERS = new ConcurrentHashMap<>();
    /** access token → corp id, expiry */
    private static final Map<String, Object[]> TOKENS = new ConcurrentHashMap<>();
    /** code → corp id, user id, expiry */
    private static final Map<String, Object[]> CODES = new ConcurrentHashMap<>();

    public static void registerApp(String corpId, String agentId, String secret) {
        APPS.computeIfAbsent(corpId, k -> new ConcurrentHashMap<>()).put(secret, agentId);
    }

    /** A member of the corp; mobile and email may be null (WeCom hands them only to apps allowed to read them). */
    public static void addMember(String corpId, String userId, String name, String mobile, String email) {
        JSONObject member = new JSONObject();
        member.put("userid", userId);
        member.put("name", name);
        member.put("mobile", mobile);
        member.put("email", email);
        MEMBERS.computeIfAbsent(corpId, k -> new ConcurrentHashMap<>()).put(userId, member);
    }

    /** The member userId of corpId opens an app page or confirms a scan: the code WeCom appends to the address. */
    public static String issueCode(String corpId, String userId) {
        if (!MEMBERS.getOrDefault(corpId, Map.of()).containsKey(userId)) {
            throw new IllegalArgumentException("no member " + userId + " in corp " + corpId);
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        CODES.put(code, new Object[] {corpId, userId, System.currentTimeMillis() + CODE_MILLIS});
        return code;
    }

    /**
     * GETs url with a random echostr, encrypted (AES-256-CBC of random(16) + length + echostr + receiveId under the
     * EncodingAESKey) and signed (SHA-1 of token, timestamp, nonce and the cipher text, sorted); true if the address
     * answers the echostr in clear text.
     */
    public static boolean verifyCallbackUrl(String url, String token, String encodingAesKey, String receiveId)
            throws Exception {
        String echo = String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);
        byte[] body = echo.getBytes(StandardCharsets.UTF_8);
        byte[] corp = receiveId.getBytes(StandardCharsets.UTF_8);
        int length = 20 + body.length + corp.length;
        int pad = 32 - length % 32;
        ByteBuffer plain = ByteBuffer.allocate(length + pad);
        plain.put(RandomStringUtils.randomAlphanumeric(16).getBytes(StandardCharsets.US_ASCII)).putInt(body.length)
            .put(body).put(corp);
        while (plain.hasRemaining()) {
            plain.put((byte) pad);
        }
        byte[] key = Base64.decodeBase64(encodingAesKey + "=");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        String echostr = Base64.encodeBase64String(cipher.doFinal(plain.array()));
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = RandomStringUtils.randomNumeric(10);
        String[] parts = {token, timestamp, nonce, echostr};
        Arrays.sort(parts);
        URIBuilder uri = new URIBuilder(url).addParameter("msg_signature", DigestUtils.sha1Hex(String.join("", parts)))
            .addParameter("timestamp", timestamp).addParameter("nonce", nonce).addParameter("echostr", echostr);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            return echo.equals(EntityUtils.toString(client.execute(new HttpGet(uri.build())).getEntity()));
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        if ("/wwopen/sso/qrConnect".equals(path) || "/connect/oauth2/authorize".equals(path)) {
            authorize(req, resp, path.startsWith("/wwopen"));
            return;
        }
        JSONObject answer;
        if ("/cgi-bin/gettoken".equals(path)) {
            answer = token(req.getParameter("corpid"), req.getParameter("corpsecret"));
        } else if ("/cgi-bin/user/getuserinfo".equals(path) || "/cgi-bin/user/get".equals(path)) {
            Object[] token = TOKENS.get(StringUtils.defaultString(req.getParameter("access_token")));
            if (token == null || (Long) token[1] < System.currentTimeMillis()) {
                answer = error(40014, "invalid access_token");
            } else if (path.endsWith("getuserinfo")) {
                answer = userByCode((String) token[0], req.getParameter("code"));
            } else {
                JSONObject member = MEMBERS.getOrDefault((String) token[0], Map.of()).get(req.getParameter("userid"));
                answer = member == null ? error(60111, "invalid userid") : ok(member);
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(answer.toJSONString());
    }

    private static JSONObject token(String corpId, String secret) {
        Map<String, String> apps = corpId == null ? null : APPS.get(corpId);
        if (apps == null) {
            return error(40013, "invalid corpid");
        }
        if (secret == null || !apps.containsKey(secret)) {
            return error(40001, "invalid credential");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, new Object[] {corpId, System.currentTimeMillis() + TOKEN_MILLIS});
        JSONObject answer = ok(null);
        answer.put("access_token", token);
        answer.put("expires_in", TOKEN_MILLIS / 1000);
        return answer;
    }

    private static JSONObject userByCode(String corpId, String code) {
        Object[] issued = code == null ? null : CODES.remove(code);
        if (issued == null || !corpId.equals(issued[0]) || (Long) issued[2] < System.currentTimeMillis()) {
            return error(40029, "invalid code");
        }
        JSONObject answer = ok(null);
        answer.put("UserId", issued[1]);
        return answer;
    }

    private static void authorize(HttpServletRequest req, HttpServletResponse resp, boolean qr) throws IOException {
        String corpId = StringUtils.defaultString(req.getParameter("appid"));
        Map<String, String> apps = APPS.get(corpId);
        String userId = req.getParameter("userid");
        if (apps == null || qr && !apps.containsValue(StringUtils.defaultString(req.getParameter("agentid")))
                || StringUtils.isBlank(req.getParameter("redirect_uri"))
                || (userId != null || !qr) && !MEMBERS.getOrDefault(corpId, Map.of()).containsKey(StringUtils.defaultString(userId))) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "invalid appid, agentid, redirect_uri or userid");
            return;
        }
        if (userId == null) {
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write("<html><body>请使用企业微信扫描二维码登录 (stand-in: add &amp;userid=&lt;member&gt; to this address to confirm"
                + " the scan as that member)</body></html>");
            return;
        }
        String back = OpenApiState.append(req.getParameter("redirect_uri"), "code", issueCode(corpId, userId));
        back = OpenApiState.append(back, "state", StringUtils.defaultString(req.getParameter("state")));
        resp.sendRedirect(qr ? OpenApiState.append(back, "appid", corpId) : back);
    }

    private static JSONObject ok(JSONObject data) {
        JSONObject answer = data == null ? new JSONObject() : (JSONObject) data.clone();
        answer.put("errcode", 0);
        answer.put("errmsg", "ok");
        return answer;
    }

    private static JSONObject error(int errcode, String errmsg) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("errmsg", errmsg);
        return answer;
    }
}
