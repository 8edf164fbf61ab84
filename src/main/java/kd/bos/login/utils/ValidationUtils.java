/*
 * Checks phone numbers and e-mail addresses against fixed patterns, rejecting blank input and
 * trimming surrounding whitespace before matching.
 */
package kd.bos.login.utils;

import java.util.regex.Pattern;

/**
 * 手机号、邮箱格式校验
 */
public class ValidationUtils {

    /** 中国大陆手机号，可带 86 区号（+86-、86-） */
    private static final Pattern CN_MOBILE = Pattern.compile("^(\\+?86-)?1[3-9]\\d{9}$");

    /** 其他国家/地区：区号-号码，如 852-91234567（短信发送按第一个 "-" 拆分区号） */
    private static final Pattern INTL_MOBILE = Pattern.compile("^\\+?[1-9]\\d{0,3}-\\d{5,14}$");

    /**
     * The local part is dot-separated runs of the allowed characters; each domain label has 1 to
     * 63 characters with no leading or trailing hyphen, and the last label must be at least two
     * letters.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*"
                    + "\\.[A-Za-z]{2,}$");

    public static boolean isPhone(String phone) {
        if (StringUtils.isBlank(phone)) {
            return false;
        }
        String value = phone.trim();
        // Either pattern is enough; a mainland number written as "86-" plus 11 digits also fits
        // the international one.
        return CN_MOBILE.matcher(value).matches() || INTL_MOBILE.matcher(value).matches();
    }

    public static boolean isEmail(String email) {
        // The 254-character limit is checked on the untrimmed text, before the trim used for
        // matching.
        if (StringUtils.isBlank(email) || email.length() > 254) {
            return false;
        }
        return EMAIL.matcher(email.trim()).matches();
    }
}
