// Stand-in for the host platform: its action dispatcher, which calls the module's action methods for *.do paths.
package kd.bos.launcher;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.login.actions.ApiInterfaceAction;
import kd.bos.login.actions.LoginAction;
import kd.bos.login.api.LoginAPI;

/**
 * /auth/&lt;m&gt;.do → LoginAction.m(req, resp); /auth/&lt;name&gt;/&lt;m&gt;.do → &lt;Name&gt;Action.m(req, resp);
 * /integration/yzjShareOpen.do → LoginAction.yzjShareOpen; /api/login/getUserLanguage.do →
 * ApiInterfaceAction.getUserLanguage; /api/&lt;m&gt;.do → LoginAPI.m() with ApiRequestContext set.
 */
public class ActionDispatcherServlet extends HttpServlet {

    private static final String ACTIONS = "kd.bos.login.actions.";

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        String[] parts = path.substring(1, path.length() - ".do".length()).split("/");
        try {
            if (parts.length == 2 && "auth".equals(parts[0])) {
                call(new LoginAction(), parts[1], req, resp);
            } else if (parts.length == 3 && "auth".equals(parts[0])) {
                // smsLogin names SMSLoginAction; the others: class name less Action, first letter lower-case
                String name = "smsLogin".equals(parts[1]) ? "SMSLogin"
                        : Character.toUpperCase(parts[1].charAt(0)) + parts[1].substring(1);
                Object action = Class.forName(ACTIONS + name + "Action").getDeclaredConstructor().newInstance();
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

    private static void call(Object action, String name, HttpServletRequest req, HttpServletResponse resp)
            throws ReflectiveOperationException {
        action.getClass().getMethod(name, HttpServletRequest.class, HttpServletResponse.class).invoke(action, req, resp);
    }
}
