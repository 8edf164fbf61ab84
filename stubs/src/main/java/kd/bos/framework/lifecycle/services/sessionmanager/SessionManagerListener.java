// Stand-in for the host platform: announces the end of a session to the host's lifecycle services, none of which run here.
package kd.bos.framework.lifecycle.services.sessionmanager;

public class SessionManagerListener {

    /** The session timeout listeners hear only of timeouts (SessionManager), not of this. */
    public static void destory(String sessionId) {
    }
}
