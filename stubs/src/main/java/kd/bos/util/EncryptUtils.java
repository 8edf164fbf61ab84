// Stand-in for the host platform: RSA helpers (PKCS#8 private key, encryption with that key, Base64 output).
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class EncryptUtils {

    public static Key restorePrivateKey(byte[] keyBytes) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }

    /** RSA/ECB/PKCS1Padding in blocks of (key size / 8 - 11) bytes, UTF-8 text in, Base64 out. */
    public static String encryptWithEncodeBase64UTF8(String text, Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int block = ((RSAKey) key).getModulus().bitLength() / 8 - 11;
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += block) {
            out.writeBytes(cipher.doFinal(data, i, Math.min(block, data.length - i)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
