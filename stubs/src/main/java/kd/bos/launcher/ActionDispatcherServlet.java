// Stand-in for the host platform: its action dispatcher, which calls the module's action methods for *.do paths.
package kd.bos.launcher;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.login.actions.ApiInterfaceAction;
import kd.bos.login.actions.LoginAction;
import kd.bos.login.api.LoginAPI;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;

/**
 * /auth/&lt;m&gt;.do → LoginAction.m(req, resp); /auth/&lt;name&gt;/&lt;m&gt;.do → &lt;Name&gt;Action.m(req, resp);
 * /integration/yzjShareOpen.do → LoginAction.yzjShareOpen; /api/login/getUserLanguage.do →
 * ApiInterfaceAction.getUserLanguage; /api/&lt;m&gt;.do → LoginAPI.m() with ApiRequestContext set. A browser that holds a
 * live session (cookie KERPSESSIONID) runs the action in that session's request context.
 */
public class ActionDispatcherServlet extends HttpServlet {

    private static final String ACTIONS = "kd.bos.login.actions.";

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        String[] parts = path.substring(1, path.length() - ".do".length()).split("/");
        sessionContext(req);
        try {
            if (parts.length == 2 && "auth".equals(parts[0])) {
                call(new LoginAction(), parts[1], req, resp);
            } else if (parts.length == 3 && "auth".equals(parts[0])) {
                Object action = actionClass(parts[1]).getDeclaredConstructor().newInstance();
                call(action, parts[2], req, resp);
            } else if ("/integration/yzjShareOpen.do".equals(path)) {
                new LoginAction().yzjShareOpen(req, resp);
            } else if ("/api/login/getUserLanguage.do".equals(path)) {
                new ApiInterfaceAction().getUserLanguage(req, resp);
            } else if (parts.length == 2 && "api".equals(parts[0])) {
                Method method = LoginAPI.class.getMethod(parts[1]);
                ApiRequestContext.initThreadLocal(req, resp);
                try {
                    method.invoke(new LoginAPI());
                } finally {
                    ApiRequestContext.get().close();
                }
            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (InvocationTargetException e) {
            throw new ServletException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
    }

    /** The filter leaves /auth/ and /api/login/ paths in a guest's context; the session's user, language and id here. */
    private static void sessionContext(HttpServletRequest req) {
        String sessionId = SessionManager.getCookieDataByName(req, SessionManager.SESSION_COOKIE);
        Map<String, String> attrs = sessionId == null || sessionId.isEmpty() ? null : SessionDAOFactory.getSessionDAO(sessionId)
            .getAttributesAsMap("tenantId", "accountId", "userId", "userName", "userOpenId", "orgId", "language");
        if (attrs == null || attrs.get("userId") == null || attrs.get("userId").isEmpty()) {
            return;
        }
        SessionInfo si = new SessionInfo();
        si.setTenantId(attrs.get("tenantId"));
        si.setAccountId(attrs.get("accountId"));
        si.setUserId(attrs.get("userId"));
        si.setUserName(attrs.get("userName"));
        si.setUserOpenId(attrs.get("userOpenId"));
        si.setOrgId(attrs.get("orgId"));
        si.setLanguage(attrs.get("language"));
        RequestContextCreator.create(req, sessionId, si);
    }

    /** mcServer → McServerAction, else (a leading acronym) MCServerAction; smsLogin → SMSLoginAction. */
    private static Class<?> actionClass(String name) throws ClassNotFoundException {
        try {
            return Class.forName(ACTIONS + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Action");
        } catch (ClassNotFoundException e) {
            int lower = 0;
            while (lower < name.length() && Character.isLowerCase(name.charAt(lower))) {
                lower++;
            }
            return Class.forName(ACTIONS + name.substring(0, lower).toUpperCase() + name.substring(lower) + "Action");
        }
    }

    private static void call(Object action, String name, HttpServletRequest req, HttpServletResponse resp)
            throws ReflectiveOperationException {
        action.getClass().getMethod(name, HttpServletRequest.class, HttpServletResponse.class).invoke(action, req, resp);
    }
}
