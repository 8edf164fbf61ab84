// Stand-in for the host platform: string helpers, handing on to commons-lang3.
package kd.bos.util;

import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;

public class StringUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    /** Digits only, not empty. */
    public static boolean isNumeric(String s) {
        return isNotEmpty(s) && org.apache.commons.lang3.StringUtils.isNumeric(s);
    }

    /** A number as text: optional sign, digits, optional decimal part. */
    public static boolean isNumericString(String s) {
        return s != null && s.matches("[-+]?\\d+(\\.\\d+)?");
    }

    public static String randomNumber(int length) {
        return RandomStringUtils.random(length, 0, 0, false, true, null, RANDOM);
    }

    /** ASCII letters and digits. */
    public static String randomWord(int length) {
        return RandomStringUtils.random(length, 0, 0, true, true, null, RANDOM);
    }
}
