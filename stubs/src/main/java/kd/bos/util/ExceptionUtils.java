// Stand-in for the host platform: exception text helpers, handing on to commons-lang3.
package kd.bos.util;

public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Throwable t) {
        return t == null ? "" : org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(t);
    }
}
