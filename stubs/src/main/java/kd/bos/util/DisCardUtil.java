// Stand-in for the host platform: marks an exception that is knowingly dropped; does nothing.
package kd.bos.util;

public class DisCardUtil {

    public static void discard() {
        // nothing to do: the caller ignores the exception on purpose
    }
}
