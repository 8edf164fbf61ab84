/*
 * Contract for building a request context from a session id, for regular or guest sessions.
 */
package kd.bos.login.handler.requestcontext;

public interface IRequestContextManager {

    void createRequestContext(String sessionId, boolean isGuest) throws Exception;

    void createGuestRequestContext(String sessionId) throws Exception;

}
