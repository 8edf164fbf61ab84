// Stand-in for the host platform: the platform's runtime exception, an ErrorCode whose message pattern is filled with the args.
package kd.bos.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(ErrorCode errorCode, String arg, Throwable cause) {
        this(cause, errorCode, new Object[] {arg});
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode code, Object[] args) {
        String pattern = code == null ? null : code.getMessage();
        if (args == null || args.length == 0) {
            return pattern;
        }
        if (pattern == null) {
            return Arrays.toString(args);
        }
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern + " " + Arrays.toString(args);
        }
    }
}
