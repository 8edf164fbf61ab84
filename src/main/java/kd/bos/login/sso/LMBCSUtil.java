package kd.bos.login.sso;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * LMBCS (Lotus Multi-Byte Character Set) helpers for LTPA tokens.
 * <p>
 * The user name is written in the local group, here the Simplified Chinese group: printable
 * ASCII stays one byte and each other character is written as its two GB bytes without a group
 * prefix. Characters outside that group are refused.
 */
public class LMBCSUtil {

    private static final Charset LOCAL_GROUP = Charset.forName("GBK");

    private LMBCSUtil() {
    }

    /**
     * User name bytes in the LMBCS local group, e.g. "abc" gives 61 62 63 and "张" gives D5 C5.
     */
    public static byte[] getLMBCSLocalGroupBytes(String text) throws UnsupportedEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 2);
        CharsetEncoder encoder = LOCAL_GROUP.newEncoder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x20 && c < 0x80) {
                out.write(c);
                continue;
            }
            ByteBuffer bytes;
            try {
                bytes = encoder.encode(CharBuffer.wrap(new char[]{c}));
            } catch (CharacterCodingException e) {
                bytes = null;
            }
            // Control characters are LMBCS group bytes, and a single byte here would be read as one.
            if (bytes == null || bytes.remaining() != 2) {
                throw new UnsupportedEncodingException("character U+" + Integer.toHexString(c)
                        + " is not in the LMBCS local group");
            }
            out.write(bytes.get());
            out.write(bytes.get());
        }
        return out.toByteArray();
    }

    /**
     * first followed by second; a null part counts as empty.
     */
    public static byte[] concatenate(byte[] first, byte[] second) {
        byte[] a = first == null ? new byte[0] : first;
        byte[] b = second == null ? new byte[0] : second;
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
