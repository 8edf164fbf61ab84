// Stand-in for the host platform: the body of an open-API request, read once and kept with the request.
package kd.bos.api.internal;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

public class MessageInbound {

    private static final String BODY_ATTRIBUTE = "kd.bos.api.postdata";

    private final HttpServletRequest request;

    public MessageInbound(HttpServletRequest request) {
        this.request = request;
    }

    /** The request body as text (charset of the request, else UTF-8); "" when there is none. */
    public String getPostData() {
        Object kept = request.getAttribute(BODY_ATTRIBUTE);
        if (kept != null) {
            return (String) kept;
        }
        String body;
        try {
            String encoding = request.getCharacterEncoding();
            Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
            body = IOUtils.toString(request.getInputStream(), charset);
        } catch (IOException | IllegalStateException e) {
            body = "";
        }
        request.setAttribute(BODY_ATTRIBUTE, body);
        return body;
    }
}
