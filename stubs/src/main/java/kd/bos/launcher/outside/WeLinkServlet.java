// Stand-in for an outside server: the WeLink open API (app access tokens, in-app login codes, contacts).
package kd.bos.launcher.outside;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSONObject;

/**
 * POST api/auth/v2/tickets {client_id, client_secret}; with header x-wlk-Authorization: api/auth/v2/userid {code},
 * contact/v3/user/detail {userId}. Answers {"code":..,"message":..,...}: "200" from the auth API, "0" from the contacts
 * API; mobile numbers as +86-13800000000.
 */
public class WeLinkServlet extends HttpServlet {

    /** Apps, contacts and codes (demo state: outside-data.json). */
    public static final OpenApiState STATE = new OpenApiState();

    /** WeLink of a contact opening the module's page: GET authorize (OpenApiState.authorize). */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        STATE.authorize(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = String.valueOf(req.getPathInfo());
        JSONObject body = OpenApiState.body(req);
        JSONObject answer = new JSONObject();
        if ("/api/auth/v2/tickets".equals(path)) {
            String token = STATE.token(body.getString("client_id"), body.getString("client_secret"));
            if (token == null) {
                reply(resp, answer, "41800001", "invalid client_id or client_secret");
                return;
            }
            answer.put("access_token", token);
            answer.put("expires_in", OpenApiState.TOKEN_SECONDS);
            reply(resp, answer, "200", "OK");
            return;
        }
        String app = STATE.appOf(req.getHeader("x-wlk-Authorization"));
        if (app == null) {
            reply(resp, answer, "41800002", "invalid access token");
        } else if ("/api/auth/v2/userid".equals(path)) {
            Map<String, String> user = STATE.takeCode(app, body.getString("code"));
            if (user == null) {
                reply(resp, answer, "41800003", "invalid code");
                return;
            }
            answer.put("userId", user.get("userId"));
            reply(resp, answer, "200", "OK");
        } else if ("/contact/v3/user/detail".equals(path)) {
            Map<String, String> user = STATE.user(body.getString("userId"));
            if (user == null) {
                reply(resp, answer, "47009", "user not found");
                return;
            }
            answer.put("userId", user.get("userId"));
            answer.put("mobileNumber", user.get("mobile") == null ? null : "+86-" + user.get("mobile"));
            answer.put("userEmail", user.get("email"));
            reply(resp, answer, "0", "OK");
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private static void reply(HttpServletResponse resp, JSONObject answer, String code, String message) throws IOException {
        answer.put("code", code);
        answer.put("message", message);
        OpenApiState.write(resp, answer);
    }
}
