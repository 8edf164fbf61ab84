// Stand-in for the host platform: the open-API request and response of this thread, with its body and JSON answers.
package kd.bos.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.api.internal.DefaultResponseDataWrapper;
import kd.bos.api.internal.MessageInbound;
import kd.bos.api.internal.MessageOutbound;

/**
 * Set per request by the host (initThreadLocal) and kept until the next one; close() ends the answer.
 */
public class ApiRequestContext {

    private static final ThreadLocal<ApiRequestContext> current = new ThreadLocal<>();

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final MessageInbound inbound;
    private final MessageOutbound outbound;

    public ApiRequestContext(HttpServletRequest request, HttpServletResponse response) {
        this(request, response, new MessageInbound(request),
                new MessageOutbound(response, new DefaultResponseDataWrapper()));
    }

    public ApiRequestContext(HttpServletRequest request, HttpServletResponse response, MessageInbound inbound,
            MessageOutbound outbound) {
        this.request = request;
        this.response = response;
        this.inbound = inbound;
        this.outbound = outbound;
    }

    public static void initThreadLocal(HttpServletRequest request, HttpServletResponse response) {
        current.set(new ApiRequestContext(request, response));
    }

    public static ApiRequestContext get() {
        return current.get();
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public String getPostData() {
        return inbound.getPostData();
    }

    /** The body parsed as JSON into the given type; null for an empty body. */
    public <T> T getPostData(Class<T> type) {
        String body = inbound.getPostData();
        return StringUtils.isBlank(body) ? null : JSON.parseObject(body, type);
    }

    public void writeSuccess(Object data) {
        outbound.writeSuccess(data);
    }

    public void writeError(String errorCode, String message) {
        outbound.writeError(errorCode, message);
    }

    public void close() {
        outbound.flush();
    }
}
