/*
 * Contract for routing an HTTP request to a String result, with an overload that also takes a
 * session id and an optional isJumpRoute check.
 */
package kd.bos.login.route;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RouteService {

    String route(HttpServletRequest request, HttpServletResponse response) throws IOException;

    String route(HttpServletRequest request, HttpServletResponse response, String currentSessionId) throws IOException;

    /**
     * Implementations that do not override this method always get false.
     */
    default boolean isJumpRoute(HttpServletRequest request, HttpServletResponse response, String sessionId) throws IOException{
        return false;
    }

}
