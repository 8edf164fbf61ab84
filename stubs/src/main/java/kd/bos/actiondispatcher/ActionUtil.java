// Stand-in for the host platform: writes an action's answer to the servlet response in UTF-8.
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletResponse;

public class ActionUtil {

    public static void writeResponseJson(ServletResponse response, String json) throws IOException {
        write(response, "application/json;charset=UTF-8", json);
    }

    public static void writeResponseResult(ServletResponse response, String result) throws IOException {
        write(response, "text/html;charset=UTF-8", result);
    }

    public static void writeResponseXml(ServletResponse response, String xml) throws IOException {
        write(response, "text/xml;charset=UTF-8", xml);
    }

    private static void write(ServletResponse response, String contentType, String text) throws IOException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType(contentType);
        String body = text == null ? "" : text;
        try {
            response.getWriter().write(body);
            response.getWriter().flush();
        } catch (IllegalStateException e) {
            // the output stream is already in use
            response.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().flush();
        }
    }
}
