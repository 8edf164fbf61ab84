// Stand-in for an outside server: the Feishu open API (app access tokens, in-app login codes, JS-SDK tickets).
package kd.bos.launcher.outside;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * POST open-apis/auth/v3/app_access_token/internal {app_id, app_secret}; with "Authorization: Bearer <app token>":
 * open-apis/authen/v1/access_token {grant_type, code} (code 20003: no such code), open-apis/jssdk/ticket/get.
 * Answers {"code":..,"msg":..,...}; mobile numbers with their country code (+86...).
 */
public class FeishuServlet extends HttpServlet {

    /** Apps, contacts and codes (demo state: outside-data.json). */
    public static final OpenApiState STATE = new OpenApiState();

    /** Feishu of a contact opening the module's page: GET authorize (OpenApiState.authorize). */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        STATE.authorize(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = String.valueOf(req.getPathInfo());
        JSONObject body = OpenApiState.body(req);
        JSONObject answer = new JSONObject();
        if ("/open-apis/auth/v3/app_access_token/internal".equals(path)) {
            String token = STATE.token(body.getString("app_id"), body.getString("app_secret"));
            if (token == null) {
                reply(resp, answer, 10014, "app secret invalid");
                return;
            }
            answer.put("app_access_token", token);
            answer.put("expire", OpenApiState.TOKEN_SECONDS);
        } else {
            String app = STATE.appOf(StringUtils.removeStart(req.getHeader("Authorization"), "Bearer "));
            if (app == null) {
                reply(resp, answer, 99991663, "invalid access token");
                return;
            }
            JSONObject data = new JSONObject();
            if ("/open-apis/authen/v1/access_token".equals(path)) {
                Map<String, String> user = "authorization_code".equals(body.getString("grant_type"))
                    ? STATE.takeCode(app, body.getString("code")) : null;
                if (user == null) {
                    reply(resp, answer, 20003, "invalid code");
                    return;
                }
                // Here the data holds only user_id, mobile and email, while Feishu's answer also
                // carries the user's access_token, refresh_token, name and open_id.
                data.put("user_id", user.get("userId"));
                // Every mobile gets the prefix +86 in this stub, unlike Feishu, which gives each
                // user's own country code.
                data.put("mobile", user.get("mobile") == null ? null : "+86" + user.get("mobile"));
                data.put("email", user.get("email"));
            } else if ("/open-apis/jssdk/ticket/get".equals(path)) {
                data.put("ticket", STATE.ticket(app));
                data.put("expire_in", OpenApiState.TOKEN_SECONDS);
            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            answer.put("data", data);
        }
        reply(resp, answer, 0, "ok");
    }

    private static void reply(HttpServletResponse resp, JSONObject answer, int code, String msg) throws IOException {
        answer.put("code", code);
        answer.put("msg", msg);
        OpenApiState.write(resp, answer);
    }
}
