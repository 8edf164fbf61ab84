/*
 * Reads a whole input stream into a UTF-8 string, and gets a servlet input stream's UTF-8 bytes by
 * way of that string. Bytes are copied in 1024-byte chunks into a buffer and decoded once at the
 * end, so a multi-byte character split across chunks still decodes correctly. An IOException
 * becomes a RuntimeException with a localized message.
 */
package kd.bos.login.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.servlet.ServletInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class StreamUtils {
    private static final String UTF_8 = "UTF-8";
    private static Log logger = LogFactory.getLog(StreamUtils.class);

    public static String streamToString(InputStream inputStream)  {
        // Try-with-resources closes the reader when the method ends, which also closes the wrapped
        // inputStream.
        try(BufferedReader br = new BufferedReader(new InputStreamReader(inputStream,UTF_8))) {

            StringBuilder builder = new StringBuilder();
            byte[] buffer = new byte[1024];
            int n;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((n = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            byte[] input = bos.toByteArray();
            builder.append(new String(input,UTF_8));
            return builder.toString();
        } catch (IOException e) {
            throw new RuntimeException(ResManager.loadKDString("Http 服务调用失败", "StreamUtils_0", "bos-login",new Object[0]), e);
        }
    }

    public static byte[] readBytes(ServletInputStream inputStream)   {
		return streamToString(inputStream).getBytes(Charset.forName(UTF_8));
    }
}
