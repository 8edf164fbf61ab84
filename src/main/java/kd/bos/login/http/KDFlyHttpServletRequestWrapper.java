/*
 * Passes original as true to the parent constructor, so the body is kept as raw bytes and the
 * reader decodes with the request's declared charset, falling back to UTF-8.
 */
package kd.bos.login.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * 保留原始请求体的包装类（请求头 kd-transfer-encoding: original 时使用）：
 * 请求体按原样字节缓存，不做 UTF-8 转换，可重复读取。
 */
public class KDFlyHttpServletRequestWrapper extends KDHttpServletRequestWrapper {

    public KDFlyHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request, true);
    }
}
