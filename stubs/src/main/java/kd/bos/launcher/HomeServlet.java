// Stand-in for the host platform: its pages behind the login, each naming the user of the request context.
package kd.bos.launcher;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

import kd.bos.context.RequestContext;

public class HomeServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RequestContext rc = RequestContext.get();
        String user = rc == null ? "" : StringEscapeUtils.escapeHtml4(rc.getUserName() + " (" + rc.getUserId() + ")");
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Home</title></head><body>"
            + "<h1>Home</h1><p>Signed in as " + user + ". <a href=\"auth/logout.do\">Log out</a></p></body></html>");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doGet(req, resp);
    }
}
