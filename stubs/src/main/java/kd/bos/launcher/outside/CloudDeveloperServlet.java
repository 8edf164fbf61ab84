// Stand-in for an outside server: the cloud developer community's OAuth 2 sign-in (authorization code, token, user info).
package kd.bos.launcher.outside;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * Under /outside/cloud-developer/ (cloud_developer.properties token_url, user_info_url):
 * POST /oauth2/token (form grant_type=authorization_code, code, redirect_uri, client_id, client_secret) trades a code
 * (10 minutes, once) of a registered client for an access token (2 hours), the redirect_uri having to begin with the
 * address the code was sent back to; GET /user/info (header Authorization: Bearer token) names the developer.
 * Answers {"code":0,"data":..}; refusals HTTP 400/401 with {"code":..,"message":..}. Clients and codes come from the
 * static methods (a registered app, demo state: outside-data.json; a developer who signs in at the community and
 * approves the app). GET /oauth2/authorize?client_id=&redirect_uri=&uid=&nickname=&mobile=&email=: developer uid signs in
 * and approves: the browser goes to redirect_uri with a fresh code (authorize).
 */
public class CloudDeveloperServlet extends HttpServlet {

    private static final long CODE_MILLIS = 600_000L;
    private static final long TOKEN_MILLIS = 7_200_000L;

    private static final Map<String, String> clients = new ConcurrentHashMap<>();
    /** code → client id, redirect address, expiry, developer */
    private static final Map<String, Object[]> codes = new ConcurrentHashMap<>();
    /** access token → expiry, developer */
    private static final Map<String, Object[]> tokens = new ConcurrentHashMap<>();

    public static void registerClient(String clientId, String secret) {
        clients.put(clientId, secret);
    }

    /** The developer signs in at the community and lets clientId in: the code sent back to redirectUri. */
    public static String authorize(String clientId, String redirectUri, long uid, String nickname, String mobile, String email) {
        JSONObject developer = new JSONObject();
        developer.put("uid", uid);
        developer.put("nickname", nickname);
        developer.put("mobile", mobile);
        developer.put("email", email);
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, new Object[] {clientId, redirectUri, System.currentTimeMillis() + CODE_MILLIS, developer});
        return code;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!"/oauth2/token".equals(req.getPathInfo())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String clientId = req.getParameter("client_id");
        if (clientId == null || !String.valueOf(clients.get(clientId)).equals(req.getParameter("client_secret"))) {
            answer(resp, 400, "invalid_client", null);
            return;
        }
        String code = req.getParameter("code");
        Object[] grant = code == null ? null : codes.remove(code);
        String redirectUri = String.valueOf(req.getParameter("redirect_uri"));
        if (!"authorization_code".equals(req.getParameter("grant_type")) || grant == null || !clientId.equals(grant[0])
            || !redirectUri.startsWith((String) grant[1]) || (Long) grant[2] < System.currentTimeMillis()) {
            answer(resp, 400, "invalid_grant", null);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Object[] {System.currentTimeMillis() + TOKEN_MILLIS, grant[3]});
        answer(resp, 200, null, new JSONObject(Map.of("access_token", token, "token_type", "Bearer", "expires_in", TOKEN_MILLIS / 1000)));
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if ("/oauth2/authorize".equals(req.getPathInfo())) {
            String clientId = req.getParameter("client_id");
            String back = req.getParameter("redirect_uri");
            if (clientId == null || !clients.containsKey(clientId) || back == null || !NumberUtils.isDigits(req.getParameter("uid"))) {
                answer(resp, 400, "invalid_request", null);
                return;
            }
            String code = authorize(clientId, back, Long.parseLong(req.getParameter("uid")), req.getParameter("nickname"),
                req.getParameter("mobile"), req.getParameter("email"));
            resp.sendRedirect(OpenApiState.append(back, "code", code));
            return;
        }
        if (!"/user/info".equals(req.getPathInfo())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String header = String.valueOf(req.getHeader("Authorization"));
        Object[] token = header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (token == null || (Long) token[0] < System.currentTimeMillis()) {
            answer(resp, 401, "invalid_token", null);
            return;
        }
        answer(resp, 200, null, (JSONObject) token[1]);
    }

    private static void answer(HttpServletResponse resp, int status, String error, JSONObject data) throws IOException {
        JSONObject answer = new JSONObject();
        answer.put("code", error == null ? 0 : status);
        answer.put("message", error == null ? "success" : error);
        answer.put("data", data);
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(answer.toJSONString());
    }
}
