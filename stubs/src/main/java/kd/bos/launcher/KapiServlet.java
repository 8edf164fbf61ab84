// Stand-in for the host platform: its open-API gateway for /kapi paths (the OAuth2 token endpoint and the controllers).
package kd.bos.launcher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.api.ApiRequestContext;
import kd.bos.login.kapi.ApiAuthUserController;
import kd.bos.login.service.openapi.AccessTokenServiceImpl;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.service.authorize.ApiAuthService;
import kd.bos.service.authorize.ApiAuthServiceImpl;
import kd.bos.service.authorize.model.AccessTokenRequest;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;

/**
 * /kapi/oauth2/getToken → AccessTokenServiceImpl.generateAccessToken (JSON body or form fields) once the client's
 * credentials pass ApiAuthService (basic: app number and secret); the token is for the app's agent user;
 * /kapi/v2/&lt;app&gt;/&lt;mapping&gt;/&lt;get mapping&gt; → the controller method, parameters by name.
 */
public class KapiServlet extends HttpServlet {

    private static final Class<?>[] CONTROLLERS = {ApiAuthUserController.class};
    private static final ApiAuthService AUTH = new ApiAuthServiceImpl();

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        ApiRequestContext.initThreadLocal(req, resp);
        try {
            if ("/kapi/oauth2/getToken".equals(path)) {
                String body = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
                JSONObject fields = body.trim().startsWith("{") ? JSON.parseObject(body) : new JSONObject();
                req.getParameterMap().forEach((k, v) -> fields.putIfAbsent(k, v[0]));
                // the client's credentials: Authorization "Basic base64(client_id:client_secret)" or the two fields
                String header = req.getHeader("Authorization");
                String signCode = header != null && header.startsWith("Basic ") ? header.substring(6).trim()
                        : Base64.getEncoder().encodeToString((fields.getString("client_id") + ":"
                        + fields.getString("client_secret")).getBytes(StandardCharsets.UTF_8));
                AuthResult client = AUTH.auth(AuthInfo.of("4", signCode, fields.getString("accountId")));
                if (!client.isStatus()) {
                    resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    ActionUtil.writeResponseJson(resp, JSON.toJSONString(new ApiCommonResult<>().fail(client.getMessage(), "401")));
                    return;
                }
                AccessTokenRequest tokenRequest = fields.toJavaObject(AccessTokenRequest.class);
                // the token acts for the app's own user, not for one the caller names
                tokenRequest.setThirdAppNumber(client.getThirdAppNumber());
                tokenRequest.setThirdId(client.getThirdId());
                tokenRequest.setAgentUserId(client.getAgentUserId());
                ActionUtil.writeResponseJson(resp, JSON.toJSONString(new AccessTokenServiceImpl().generateAccessToken(tokenRequest)));
                return;
            }
            String[] parts = path.split("/");
            // "", "kapi", "v2", app, mapping..., get mapping
            String rest = path.substring(("/kapi/v2/" + (parts.length > 3 ? parts[3] : "")).length());
            for (Class<?> controller : CONTROLLERS) {
                String base = controller.getAnnotation(ApiMapping.class).value();
                for (Method method : controller.getMethods()) {
                    ApiGetMapping get = method.getAnnotation(ApiGetMapping.class);
                    if (get != null && rest.equals(base + get.value())) {
                        Parameter[] params = method.getParameters();
                        Object[] args = new Object[params.length];
                        for (int i = 0; i < params.length; i++) {
                            args[i] = req.getParameter(params[i].getName());
                        }
                        Object result = method.invoke(controller.getDeclaredConstructor().newInstance(), args);
                        ActionUtil.writeResponseJson(resp, JSON.toJSONString(result));
                        return;
                    }
                }
            }
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        } finally {
            ApiRequestContext.get().close();
        }
    }
}
