// Stand-in for the host platform: announces the end of a session to the registered SessionListeners (once per session).
package kd.bos.framework.lifecycle.services.sessionmanager;

import kd.bos.session.SessionManager;

public class SessionManagerListener {

    public static void destory(String sessionId) {
        SessionManager.notifyDestroy(sessionId);
    }
}
