// Stand-in for the host platform: the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode sQLConnection = new ErrorCode("bos.sQLConnection", "%s");
    public static final ErrorCode configNotFound = new ErrorCode("bos.configNotFound", "%s");
    public static final ErrorCode cannotLoadBeanClass = new ErrorCode("bos.cannotLoadBeanClass", "%s");
    public static final ErrorCode canNotCast = new ErrorCode("bos.canNotCast", "%s");
    public static final ErrorCode oAuthSecurity = new ErrorCode("bos.oAuthSecurity", "%s");
    public static final ErrorCode jSONParsing = new ErrorCode("bos.jSONParsing", "%s");
}
