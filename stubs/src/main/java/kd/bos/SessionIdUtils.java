// Stand-in for the host platform: the timeout (seconds) of a session.
package kd.bos;

import kd.bos.session.SessionDAO;
import kd.bos.session.SessionManager;

public class SessionIdUtils {

    /** The live session's own timeout, else the host's default session timeout. */
    public static int getTimeout(String sessionId) {
        int timeout = SessionManager.getTimeout(sessionId);
        return timeout > 0 ? timeout : SessionDAO.getSessionTimeout(null);
    }
}
