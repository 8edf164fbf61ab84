// Stand-in for the host platform: told when a session ends (expiry or removal); register with SessionManager.addSessionListener.
package kd.bos.session;

public interface SessionListener {

    void destroy(String sessionId);
}
