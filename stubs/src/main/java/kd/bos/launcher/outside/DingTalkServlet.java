// Stand-in for an outside server: the DingTalk open API (app tokens, in-app login codes, contacts, JS-API tickets).
package kd.bos.launcher.outside;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSONObject;

/**
 * GET gettoken?appkey=&appsecret=, user/getuserinfo?access_token=&code= (errcode 40078: no such code),
 * user/get?access_token=&userid=, get_jsapi_ticket?access_token=. Answers {"errcode":..,"errmsg":..,...}.
 * GET authorize?appid=&userid=&redirect_uri=: DingTalk of a contact opening the module's page (OpenApiState.authorize).
 */
public class DingTalkServlet extends HttpServlet {

    /** Apps, contacts and codes (demo state: outside-data.json). */
    public static final OpenApiState STATE = new OpenApiState();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = String.valueOf(req.getPathInfo());
        JSONObject answer = new JSONObject();
        if ("/authorize".equals(path)) {
            STATE.authorize(req, resp);
            return;
        }
        if ("/gettoken".equals(path)) {
            String token = STATE.token(req.getParameter("appkey"), req.getParameter("appsecret"));
            if (token == null) {
                reply(resp, answer, 40089, "invalid appkey or appsecret");
                return;
            }
            answer.put("access_token", token);
            answer.put("expires_in", OpenApiState.TOKEN_SECONDS);
        } else {
            String app = STATE.appOf(req.getParameter("access_token"));
            if (app == null) {
                reply(resp, answer, 40014, "invalid access_token");
                return;
            }
            if ("/user/getuserinfo".equals(path)) {
                Map<String, String> user = STATE.takeCode(app, req.getParameter("code"));
                if (user == null) {
                    reply(resp, answer, 40078, "no such code");
                    return;
                }
                // Only userid is answered in this stub, while DingTalk's getuserinfo also gives
                // fields such as deviceId and is_sys.
                answer.put("userid", user.get("userId"));
            } else if ("/user/get".equals(path)) {
                Map<String, String> user = STATE.user(req.getParameter("userid"));
                if (user == null) {
                    reply(resp, answer, 60121, "no such user");
                    return;
                }
                answer.put("userid", user.get("userId"));
                answer.put("mobile", user.get("mobile"));
                // Every contact gets country code 86 in this stub, unlike DingTalk, which gives
                // each contact's own code.
                answer.put("stateCode", "86");
                answer.put("email", user.get("email"));
            } else if ("/get_jsapi_ticket".equals(path)) {
                answer.put("ticket", STATE.ticket(app));
                answer.put("expires_in", OpenApiState.TOKEN_SECONDS);
            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        }
        reply(resp, answer, 0, "ok");
    }

    private static void reply(HttpServletResponse resp, JSONObject answer, int errcode, String errmsg) throws IOException {
        answer.put("errcode", errcode);
        answer.put("errmsg", errmsg);
        OpenApiState.write(resp, answer);
    }
}
