// Stand-in for the host platform: password hashing; the stored form is lower-case hex of SHA-256(salt + password), UTF-8.
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.digest.DigestUtils;

public class PasswordEncryptUtil {

    /** Unsalted form. */
    public static String getEncryptePasswordWithSalt(String password) {
        return getEncryptePasswordWithSalt(password, "");
    }

    public static String getEncryptePasswordWithSalt(String password, String salt) {
        return DigestUtils.sha256Hex((salt == null ? "" : salt) + password);
    }

    public static boolean checkPasswordWithSalt(String salt, String password, String encrypted) {
        return password != null && encrypted != null
                && same(getEncryptePasswordWithSalt(password, salt), encrypted);
    }

    /** Stored (unsalted) value first, clear text second. */
    public static boolean authenticate(String encrypted, String password) {
        return checkPasswordWithSalt("", password, encrypted);
    }

    private static boolean same(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.toLowerCase().getBytes(StandardCharsets.UTF_8));
    }
}
