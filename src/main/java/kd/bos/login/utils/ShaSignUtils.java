/*
 * Provides the HMAC-SHA256 hex signing used by the callback signer.
 */
package kd.bos.login.utils;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class ShaSignUtils {

    /**
     * HMAC-SHA256 签名，小写十六进制
     */
    public static String hmacSHA256(byte[] data, byte[] key) {
        // Both arrays are used as given; the result is always 64 hex characters.
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(data);
    }
}
