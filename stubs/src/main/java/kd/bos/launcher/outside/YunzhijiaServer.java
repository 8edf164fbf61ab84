// Stand-in for an outside server: the Yunzhijia (cloud hub) open-API gateway that scan login exchanges tickets with.
package kd.bos.launcher.outside;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * On 127.0.0.1 under a context path (the module's YunZhiJiaPrvHost / YunZhiJiaAppHost setting points here):
 * POST /gateway/oauth2/token/getAccessToken {appId, secret} gives a registered app an access token (2 hours);
 * POST /gateway/ticket/user/acquirecontext?accessToken= {appid, ticket, disposable} names the user a ticket of that
 * app stands for (eid, openid), a disposable ticket only once. Tickets come from issueTicket: the Yunzhijia app of a
 * signed-in user confirming a scan. Answers: {"success":..,"errorCode":..,"error":..,"data":..}.
 */
public final class YunzhijiaServer {

    private static final long TOKEN_MILLIS = 7_200_000L;

    private final HttpServer server;
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    /** access token → app id, expiry */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    /** ticket → app id, eid, openid */
    private final Map<String, String[]> tickets = new ConcurrentHashMap<>();

    private YunzhijiaServer(HttpServer server) {
        this.server = server;
    }

    /** Serves under contextPath (e.g. "/yunzhijia-private") on 127.0.0.1:port (0: a free port). */
    public static YunzhijiaServer start(int port, String contextPath) throws IOException {
        YunzhijiaServer yzj = new YunzhijiaServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        yzj.server.createContext(contextPath + "/gateway/oauth2/token/getAccessToken", yzj::accessToken);
        yzj.server.createContext(contextPath + "/gateway/ticket/user/acquirecontext", yzj::acquireContext);
        yzj.server.start();
        return yzj;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void registerApp(String appId, String secret) {
        apps.put(appId, secret);
    }

    /** A user of network eid, signed in to the Yunzhijia app, confirms a scan for appId: the ticket handed back. */
    public String issueTicket(String appId, String eid, String openid) {
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, new String[] {appId, eid, openid});
        return ticket;
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        JSONObject body = body(exchange);
        String appId = body.getString("appId");
        String secret = apps.get(appId);
        if (secret == null || !secret.equals(body.getString("secret"))) {
            answer(exchange, null, 10000, "invalid appId or secret");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Object[] {appId, System.currentTimeMillis() + TOKEN_MILLIS});
        JSONObject data = new JSONObject();
        data.put("accessToken", token);
        data.put("expireIn", TOKEN_MILLIS / 1000);
        answer(exchange, data, 0, null);
    }

    private void acquireContext(HttpExchange exchange) throws IOException {
        JSONObject body = body(exchange);
        Object[] token = tokens.get(query(exchange, "accessToken"));
        if (token == null || (Long) token[1] < System.currentTimeMillis()) {
            answer(exchange, null, 10001, "invalid accessToken");
            return;
        }
        String ticketId = body.getString("ticket");
        String[] ticket = ticketId == null ? null : tickets.get(ticketId);
        if (ticket == null || !ticket[0].equals(token[0]) || !ticket[0].equals(body.getString("appid"))) {
            answer(exchange, null, 10002, "invalid ticket");
            return;
        }
        if (body.getBooleanValue("disposable")) {
            tickets.remove(ticketId);
        }
        JSONObject data = new JSONObject();
        data.put("appid", ticket[0]);
        data.put("eid", ticket[1]);
        data.put("openid", ticket[2]);
        answer(exchange, data, 0, null);
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        JSONObject body = JSON.parseObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        return body == null ? new JSONObject() : body;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(pair.substring(0, eq))) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, JSONObject data, int errorCode, String error) throws IOException {
        JSONObject answer = new JSONObject();
        answer.put("success", data != null);
        answer.put("errorCode", errorCode);
        answer.put("error", error);
        answer.put("data", data);
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
