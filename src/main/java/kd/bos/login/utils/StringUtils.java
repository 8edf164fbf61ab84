/*
 * Provides string helpers for the login module. The null, empty and blank checks delegate to
 * commons-lang3, and the other helpers build on them. Random strings draw on one shared
 * SecureRandom, which getRandom also exposes.
 */
package kd.bos.login.utils;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;

/**
 * String helpers of the login module; the plain checks hand on to commons-lang3.
 */
public class StringUtils {

    /**
     * One instance serves randomWord, randomNumber and every caller of getRandom.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(str);
    }

    public static boolean isBlank(String str) {
        return org.apache.commons.lang3.StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(str);
    }

    /**
     * 空白或字面值 "null"（大小写不限）都视为空
     */
    public static boolean isNull(String str) {
        // isBlank short-circuits, so trim never runs on null; " NULL " also counts as empty.
        return isBlank(str) || "null".equalsIgnoreCase(str.trim());
    }

    /**
     * 随机字母数字串（安全随机数）
     */
    public static String randomWord(int length) {
        // With start and end both 0 the range is ASCII letters and digits; length 0 gives "", and
        // a negative length throws IllegalArgumentException.
        return RandomStringUtils.random(length, 0, 0, true, true, null, RANDOM);
    }

    /**
     * 随机数字串（安全随机数），如短信验证码
     */
    public static String randomNumber(int length) {
        // Digits only, and leading zeros are kept, e.g. "004821" for length 6.
        return RandomStringUtils.random(length, 0, 0, false, true, null, RANDOM);
    }

    public static Random getRandom() {
        return RANDOM;
    }

    /**
     * null 返回空串，其余取 toString()
     */
    public static String getStringValue(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * "1" 以及 true/yes/on/y/t（大小写不限）为真，其余（含 null）为假
     */
    public static boolean getBooleanValue(String str) {
        if (isBlank(str)) {
            return false;
        }
        String value = str.trim();
        // "1" is checked first because BooleanUtils.toBoolean treats it as false; "0", "no" and
        // other text are false.
        return "1".equals(value) || BooleanUtils.toBoolean(value);
    }

    /**
     * 去掉首尾空白，null 返回空串
     */
    public static String getTrimedBlank(String str) {
        return org.apache.commons.lang3.StringUtils.trimToEmpty(str);
    }

    /**
     * 保证路径以 "/" 结尾，null 或空串原样返回空串
     */
    public static String getPathString(String path) {
        if (isEmpty(path)) {
            return "";
        }
        // "a/b" becomes "a/b/" and "a/" is unchanged; a blank " " is not empty and becomes " /".
        return path.endsWith("/") ? path : path + "/";
    }
}
