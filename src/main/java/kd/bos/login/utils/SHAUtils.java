/*
 * Provides the SHA-1 hex digest used for JS-SDK signatures.
 */
package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class SHAUtils {

    /**
     * UTF-8 文本的 SHA-1 摘要，小写十六进制（企业微信 JS-SDK 签名）
     */
    public static String sha(String str) {
        // Always 40 hex characters; a null str throws NullPointerException.
        return DigestUtils.sha1Hex(str.getBytes(StandardCharsets.UTF_8));
    }
}
