/*
 * Wraps a stub POST request whose body stream can be drained only once, then reads the body
 * through the wrapper several times. Equal results each time show that the wrapper keeps its own
 * copy of the bytes. The first test covers reads through the stream and the reader, plus the
 * reported length. The second test pushes raw GBK bytes through KDFlyHttpServletRequestWrapper.
 */
package kd.bos.login.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * LoginFilter 读过 POST 请求体后，后面的动作必须还能读到同样的内容。
 */
class KDHttpServletRequestWrapperTest {

    @Test
    void bodyCanBeReadAgainAfterTheFilterReadIt() throws IOException {
        // Each of the two Chinese characters takes three bytes in UTF-8, so the byte length
        // exceeds the character length by four.
        String json = "{\"user\":\"张三\",\"password\":\"x\"}";
        HttpServletRequest wrapper = new KDHttpServletRequestWrapper(post(json.getBytes(StandardCharsets.UTF_8)));

        assertEquals(json, IOUtils.toString(wrapper.getInputStream(), StandardCharsets.UTF_8));
        assertEquals(json, IOUtils.toString(wrapper.getInputStream(), StandardCharsets.UTF_8));
        assertEquals(json, IOUtils.toString(wrapper.getReader()));
        // The stub returns null for getContentLength, and a null cannot unbox to int, so this
        // value must come from the wrapper itself: the UTF-8 byte count, not json.length().
        assertEquals(json.getBytes(StandardCharsets.UTF_8).length, wrapper.getContentLength());
    }

    @Test
    void originalWrapperKeepsBytesThatAreNotUtf8() throws IOException {
        byte[] gbk = "登录".getBytes("GBK");
        HttpServletRequest wrapper = new KDFlyHttpServletRequestWrapper(post(gbk));

        assertArrayEquals(gbk, IOUtils.toByteArray(wrapper.getInputStream()));
        assertArrayEquals(gbk, IOUtils.toByteArray(wrapper.getInputStream()));
    }

    /** A POST request whose body stream can be read only once, as a container's is. */
    private static HttpServletRequest post(byte[] body) {
        ByteArrayInputStream source = new ByteArrayInputStream(body);
        ServletInputStream once = new ServletInputStream() {
            @Override
            public int read() {
                // Returns -1 after the last byte, which ends IOUtils' copy loop; any later read of
                // this stream gets nothing more.
                return source.read();
            }

            @Override
            public boolean isFinished() {
                return source.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    // Only getInputStream and getMethod are answered; every other call returns
                    // null, so the wrapper must not rely on those calls returning a value.
                    switch (method.getName()) {
                        case "getInputStream":
                            return once;
                        case "getMethod":
                            return "POST";
                        default:
                            return null;
                    }
                });
    }
}
