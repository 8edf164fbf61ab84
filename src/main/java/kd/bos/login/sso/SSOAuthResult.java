package kd.bos.login.sso;

/**
 * Outcome of a session SSO check: DONOTHING leaves the session as it is, SET carries the id of a
 * session created for the SSO user, RESET asks the caller to drop the current session.
 */
public class SSOAuthResult {

    public enum SSOSessionType {
        DONOTHING, SET, RESET
    }

    private static final SSOAuthResult DONOTHING = new SSOAuthResult(SSOSessionType.DONOTHING, null);
    private static final SSOAuthResult RESET = new SSOAuthResult(SSOSessionType.RESET, null);

    private final SSOSessionType type;
    private final String sessionId;

    private SSOAuthResult(SSOSessionType type, String sessionId) {
        this.type = type;
        this.sessionId = sessionId;
    }

    public static SSOAuthResult donothing() {
        return DONOTHING;
    }

    public static SSOAuthResult set(String sessionId) {
        return new SSOAuthResult(SSOSessionType.SET, sessionId);
    }

    public static SSOAuthResult reset() {
        return RESET;
    }

    public SSOSessionType getType() {
        return type;
    }

    public String getSessionId() {
        return sessionId;
    }
}
