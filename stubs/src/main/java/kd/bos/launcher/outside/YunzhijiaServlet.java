// Stand-in for an outside server: the Yunzhijia (cloud hub) open API, private and public cloud, and its cloud passport.
package kd.bos.launcher.outside;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang3.math.NumberUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Served under /outside/yunzhijia-private/ (settings YunZhiJiaPrvHost, &lt;tenantId&gt;.XtHost) and /outside/yunzhijia/
 * (YunZhiJiaAppHost, YTXZHost); both share one state: apps (id, secret), access tokens (2 hours), tickets, scan codes
 * and passport accounts, all registered through the static methods below (a signed-in Yunzhijia app or an admin;
 * demo state: outside-data.json).
 * <ul>
 * <li>POST /gateway/oauth2/token/getAccessToken {appId, secret} and POST /gateway/ticket/user/acquirecontext?accessToken=
 * {appid, ticket, disposable}: answers {"success","errorCode","error","data"}; data of a ticket: appid, eid, openid;</li>
 * <li>legacy GET or POST /openauth2/api/token?grant_type=client_credential&amp;appid=&amp;secret= and
 * /openauth2/api/getcontext?ticket=&amp;access_token=: flat answers (access_token; eid, openid, mobile, appid), errors as
 * {"errcode","errmsg"};</li>
 * <li>POST /openapi/third/v1/space/c/public/getloginercode (form callback, OAuth 1.0 HMAC-SHA1 signed by a registered
 * app): a scan code {token} (what the QR code on the login page holds) whose confirmation (confirmScan) sends the callback address token and ticket;</li>
 * <li>passport: POST /auth/user/access_token (form username, password, client_id, client_secret: a registered app)
 * and GET /passport/user/orgs?access_token=: answers {"errcode","description_cn","data"};</li>
 * <li>the phone: GET /open?appid=&amp;eid=&amp;openid=&amp;mobile=&amp;redirect_uri= (the Yunzhijia app of user openid of
 * network eid opens the page redirect_uri, a light app or a scanned QR code's address) and GET
 * /gateway/oauth2/qrconnect?appid=&amp;redirect_uri=&amp;eid=&amp;openid= (the QR page, the scan confirmed by that user)
 * send the browser to redirect_uri with a fresh ticket (issueTicket); the QR page without openid asks for a scan.
 * GET /scan?token=&amp;eid=&amp;openid=: that user confirms scan code token (confirmScan).</li>
 * </ul>
 * Tickets count once where the caller asks (disposable) and always on the legacy API.
 */
public class YunzhijiaServlet extends HttpServlet {

    private static final long SIGNATURE_SECONDS = 300;

    /** apps and access tokens (of an app, or of a passport account) */
    private static final OpenApiState STATE = new OpenApiState();
    /** ticket → app id, eid, openid, mobile */
    private static final Map<String, String[]> tickets = new ConcurrentHashMap<>();
    /** scan code token → app id, callback address */
    private static final Map<String, String[]> scanCodes = new ConcurrentHashMap<>();
    /** passport account → password, uid, eids */
    private static final Map<String, String[]> passport = new ConcurrentHashMap<>();

    public static void registerApp(String appId, String secret) {
        STATE.registerApp(appId, secret);
    }

    /** A user of network eid, signed in to the Yunzhijia app, opens app appId (or confirms its scan): the ticket. */
    public static String issueTicket(String appId, String eid, String openid) {
        return issueTicket(appId, eid, openid, null);
    }

    public static String issueTicket(String appId, String eid, String openid, String mobile) {
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, new String[] {appId, eid, openid, mobile});
        return ticket;
    }

    /** A cloud passport account (phone or e-mail) with its password, uid and the networks (eids) it joined. */
    public static void registerPassportUser(String account, String password, String uid, String... eids) {
        passport.put(account, new String[] {password, uid, String.join(",", eids)});
    }

    /** The user confirms scan code token on the phone: its callback address gets token and ticket; the HTTP status. */
    public static int confirmScan(String token, String eid, String openid) throws IOException, InterruptedException {
        String[] code = scanCodes.remove(token);
        if (code == null) {
            throw new IllegalArgumentException("unknown scan code " + token);
        }
        String callback = code[1] + (code[1].contains("?") ? "&" : "?") + "token=" + encode(token) + "&ticket="
            + issueTicket(code[0], eid, openid);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(callback)).build(),
            HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        String path = String.valueOf(req.getPathInfo());
        JSONObject answer;
        switch (path) {
            case "/open":
            case "/gateway/oauth2/qrconnect":
                String openid = req.getParameter("openid");
                String back = req.getParameter("redirect_uri");
                if (openid == null && path.startsWith("/gateway")) {
                    resp.setContentType("text/html;charset=UTF-8");
                    resp.getWriter().write("<html><body>请使用云之家扫描二维码登录 (stand-in: add &amp;eid=&lt;network&gt;&amp;openid=&lt;user&gt;"
                        + " to this address to confirm the scan as that user)</body></html>");
                } else if (openid == null || back == null || STATE.secret(req.getParameter("appid")) == null) {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "invalid appid, openid or redirect_uri");
                } else {
                    resp.sendRedirect(OpenApiState.append(back, "ticket", issueTicket(req.getParameter("appid"),
                        req.getParameter("eid"), openid, req.getParameter("mobile"))));
                }
                return;
            case "/scan":
                try {
                    answer = gateway(new JSONObject(Map.of("callbackStatus", confirmScan(String.valueOf(req.getParameter("token")),
                        req.getParameter("eid"), req.getParameter("openid")))), 0, null);
                } catch (IllegalArgumentException | InterruptedException e) {
                    answer = gateway(null, 10004, "invalid token");
                }
                break;
            case "/gateway/oauth2/token/getAccessToken":
                JSONObject body = OpenApiState.body(req);
                String token = STATE.token(body.getString("appId"), body.getString("secret"));
                answer = gateway(token == null ? null : new JSONObject(Map.of("accessToken", token, "expireIn", OpenApiState.TOKEN_SECONDS)),
                    10000, "invalid appId or secret");
                break;
            case "/gateway/ticket/user/acquirecontext":
                answer = gateway(context(req.getParameter("accessToken"), OpenApiState.body(req)), 10002, "invalid accessToken or ticket");
                break;
            case "/openauth2/api/token":
                token = STATE.token(req.getParameter("appid"), req.getParameter("secret"));
                answer = flat(token == null ? null : new JSONObject(Map.of("access_token", token, "expires_in", OpenApiState.TOKEN_SECONDS)),
                    "invalid appid or secret");
                break;
            case "/openauth2/api/getcontext":
                answer = flat(context(req.getParameter("access_token"), new JSONObject(Map.of("ticket",
                    String.valueOf(req.getParameter("ticket")), "disposable", true))), "invalid access_token or ticket");
                break;
            case "/openapi/third/v1/space/c/public/getloginercode":
                answer = gateway(scanCode(req), 10003, "invalid oauth signature");
                break;
            case "/auth/user/access_token":
                answer = passportToken(req);
                break;
            case "/passport/user/orgs":
                answer = passportOrgs(req.getParameter("access_token"));
                break;
            default:
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
        }
        OpenApiState.write(resp, answer);
    }

    private static JSONObject context(String accessToken, JSONObject body) {
        String appId = STATE.appOf(accessToken);
        String ticketId = body.getString("ticket");
        String[] ticket = ticketId == null ? null : tickets.get(ticketId);
        if (ticket == null || !ticket[0].equals(appId) || (body.containsKey("appid") && !appId.equals(body.getString("appid")))) {
            return null;
        }
        if (body.getBooleanValue("disposable")) {
            tickets.remove(ticketId);
        }
        JSONObject data = new JSONObject();
        data.put("appid", ticket[0]);
        data.put("eid", ticket[1]);
        data.put("openid", ticket[2]);
        data.put("mobile", ticket[3]);
        return data;
    }

    /** The app that signed the request (OAuth 1.0, RFC 5849) asks for a scan code that calls back form field callback. */
    private static JSONObject scanCode(HttpServletRequest req) {
        Map<String, String> oauth = new TreeMap<>();
        String header = String.valueOf(req.getHeader("Authorization"));
        for (String part : header.replaceFirst("^OAuth\\s+", "").split(",\\s*")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                oauth.put(part.substring(0, eq).trim(), decode(part.substring(eq + 1).replace("\"", "")));
            }
        }
        String appId = oauth.get("oauth_consumer_key");
        String signature = oauth.remove("oauth_signature");
        String secret = STATE.secret(appId);
        long age = System.currentTimeMillis() / 1000 - NumberUtils.toLong(oauth.get("oauth_timestamp"));
        if (secret == null || signature == null || Math.abs(age) > SIGNATURE_SECONDS || req.getParameter("callback") == null) {
            return null;
        }
        List<String> pairs = new ArrayList<>();
        oauth.forEach((k, v) -> pairs.add(encode(k) + "=" + encode(v)));
        req.getParameterMap().forEach((k, vs) -> Arrays.stream(vs).forEach(v -> pairs.add(encode(k) + "=" + encode(v))));
        pairs.sort(null);
        String base = req.getMethod() + "&" + encode(req.getRequestURL().toString()) + "&" + encode(String.join("&", pairs));
        byte[] expected = new HmacUtils(HmacAlgorithms.HMAC_SHA_1, (encode(secret) + "&").getBytes(StandardCharsets.UTF_8))
            .hmac(base.getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(expected, java.util.Base64.getDecoder().decode(signature))) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        scanCodes.put(token, new String[] {appId, decode(req.getParameter("callback"))});
        return new JSONObject(Map.of("token", token, "expireIn", SIGNATURE_SECONDS));
    }

    private static JSONObject passportToken(HttpServletRequest req) {
        String clientId = req.getParameter("client_id");
        String[] account = req.getParameter("username") == null ? null : passport.get(req.getParameter("username"));
        JSONObject answer = new JSONObject();
        if (!String.valueOf(STATE.secret(clientId)).equals(req.getParameter("client_secret"))) {
            answer.put("errcode", 20001);
            answer.put("description_cn", "客户端未授权");
        } else if (account == null || !account[0].equals(req.getParameter("password"))) {
            answer.put("errcode", 20002);
            answer.put("description_cn", "账号或密码错误");
        } else {
            String token = STATE.tokenFor(req.getParameter("username"));
            answer.put("errcode", 0);
            answer.put("data", new JSONObject(Map.of("access_token", token, "uid", account[1])));
        }
        return answer;
    }

    private static JSONObject passportOrgs(String accessToken) {
        String owner = STATE.appOf(accessToken);
        String[] account = owner == null ? null : passport.get(owner);
        JSONObject answer = new JSONObject();
        if (account == null) {
            answer.put("errcode", 20003);
            answer.put("description_cn", "access_token无效");
            return answer;
        }
        JSONArray orgs = new JSONArray();
        for (String eid : account[2].isEmpty() ? new String[0] : account[2].split(",")) {
            orgs.add(new JSONObject(Map.of("eid", eid)));
        }
        answer.put("errcode", 0);
        answer.put("data", orgs);
        return answer;
    }

    private static JSONObject gateway(JSONObject data, int errorCode, String error) {
        JSONObject answer = new JSONObject();
        answer.put("success", data != null);
        answer.put("errorCode", data == null ? errorCode : 0);
        answer.put("error", data == null ? error : null);
        answer.put("data", data);
        return answer;
    }

    private static JSONObject flat(JSONObject data, String error) {
        return data != null ? data : new JSONObject(Map.of("errcode", 40001, "errmsg", error));
    }

    /** RFC 3986 percent-encoding (OAuth 1.0). */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
