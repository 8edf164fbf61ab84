// Stand-in for the host platform: hands out the attribute view of one session.
package kd.bos.session;

public class SessionDAOFactory {

    public static SessionDAO getSessionDAO(String sessionId) {
        return new SessionDAO(sessionId);
    }
}
