// Stand-in for the host platform: writes open-API answers to the response as UTF-8 JSON through a wrapper.
package kd.bos.api.internal;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class MessageOutbound {

    private final HttpServletResponse response;
    private final DefaultResponseDataWrapper wrapper;

    public MessageOutbound(HttpServletResponse response, DefaultResponseDataWrapper wrapper) {
        this.response = response;
        this.wrapper = wrapper;
    }

    public void writeSuccess(Object data) {
        write(wrapper.wrapSuccess(data));
    }

    public void writeError(String errorCode, String message) {
        write(wrapper.wrapError(errorCode, message));
    }

    public void flush() {
        try {
            if (!response.isCommitted()) {
                response.flushBuffer();
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.jSONParsing, e.getMessage());
        }
    }

    private void write(String text) {
        try {
            ActionUtil.writeResponseJson(response, text);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.jSONParsing, e.getMessage());
        }
    }
}
