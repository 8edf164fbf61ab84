/*
 * Reads the request body into memory once, in the constructor, and serves it from that array
 * afterwards. The constructor flag chooses between a raw copy with the request's own charset and
 * StreamUtils.readBytes with UTF-8. The stream, reader and content-length overrides all work from
 * the same stored array.
 */
package kd.bos.login.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

import kd.bos.login.utils.StreamUtils;

/**
 * 缓存请求体的包装类：构造时把请求体读入内存，之后 getInputStream()/getReader() 每次都从头返回同一份内容，
 * 所以登录过滤器读过请求体后，后面的动作还能再读。
 * <p>
 * 默认按 UTF-8 解码再编码（请求体统一为 UTF-8）；需要保留原始字节时用 {@link KDFlyHttpServletRequestWrapper}。
 * 请求参数在包装前已由容器解析，getParameter 仍由原请求提供。
 */
public class KDHttpServletRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Filled once in the constructor and read by every override; it is never replaced.
     */
    private final byte[] body;
    private final Charset charset;

    public KDHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        this(request, false);
    }

    protected KDHttpServletRequestWrapper(HttpServletRequest request, boolean original) throws IOException {
        super(request);
        // The underlying stream is consumed here, so every later read of the body goes through the
        // overrides below.
        ServletInputStream in = request.getInputStream();
        if (original) {
            this.body = in == null ? new byte[0] : IOUtils.toByteArray(in);
            String encoding = request.getCharacterEncoding();
            // Example: a request with no character encoding, or with one the JVM doesn't support,
            // is decoded as UTF-8.
            this.charset = encoding == null || !Charset.isSupported(encoding) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        } else {
            this.body = in == null ? new byte[0] : StreamUtils.readBytes(in);
            this.charset = StandardCharsets.UTF_8;
        }
    }

    @Override
    public ServletInputStream getInputStream() {
        // Creates a new stream over the same array on each call, so every caller starts at byte 0
        // and readers don't share a position.
        final ByteArrayInputStream source = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return source.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return source.read(b, off, len);
            }

            @Override
            public int available() {
                return source.available();
            }

            @Override
            public boolean isFinished() {
                // Finished once the in-memory copy has no bytes left; for an empty body this is
                // true at once.
                return source.available() == 0;
            }

            @Override
            public boolean isReady() {
                // The data is already in memory, so a read never blocks.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException("body is already buffered");
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // Uses the charset picked in the constructor, which is UTF-8 unless raw mode found a
        // supported request encoding.
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }

    @Override
    public int getContentLength() {
        // Reports the buffered size instead of the header value, e.g. 5 for a five-byte body.
        return body.length;
    }

    @Override
    public long getContentLengthLong() {
        return body.length;
    }
}
