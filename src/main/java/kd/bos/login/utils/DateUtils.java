/*
 * Formats the current local date and time as yyyy-MM-dd HH:mm:ss using one shared, thread-safe
 * formatter.
 */
package kd.bos.login.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtils {

    private static final DateTimeFormatter YYYY_MM_DD_HH_MM_SS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getDateTime() {
        return LocalDateTime.now().format(YYYY_MM_DD_HH_MM_SS);
    }
}
