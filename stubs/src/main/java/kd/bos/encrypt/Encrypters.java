// Stand-in for the host platform: encrypts configuration values (AES-GCM under setting host.encrypt.key), marked by a prefix.
package kd.bos.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.session.SystemPropertyUtils;

/**
 * encode gives PREFIX + Base64(iv + ciphertext); decode reverses it and leaves values without the prefix as they
 * are. The key is SHA-256 of setting host.encrypt.key (a random key per process when it is unset).
 */
public class Encrypters {

    private static final String PREFIX = "d@f*g:";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile SecretKeySpec key;

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Throws IllegalArgumentException for a marked value that this host did not encrypt. */
    public static String decode(String value) {
        if (!isEncrypted(value)) {
            return value;
        }
        try {
            byte[] all = Base64.getDecoder().decode(value.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
            return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("value cannot be decrypted", e);
        }
    }

    private static SecretKeySpec key() {
        if (key == null) {
            synchronized (Encrypters.class) {
                if (key == null) {
                    String secret = SystemPropertyUtils.getProptyByTenant("host.encrypt.key", null);
                    byte[] bytes = new byte[32];
                    if (secret == null || secret.isEmpty()) {
                        RANDOM.nextBytes(bytes);
                    } else {
                        bytes = DigestUtils.sha256(secret);
                    }
                    key = new SecretKeySpec(bytes, "AES");
                }
            }
        }
        return key;
    }
}
