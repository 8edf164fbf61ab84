// Stand-in for the host platform: session ids carried in links in encrypted form (tickets), and binding flags for sessions.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import kd.bos.encrypt.Encrypters;

/**
 * A ticket is encryptSessionId(sessionId): URL-safe Base64 of the host-encrypted id; it is good while the session
 * lives. Links carry it in request parameter "encsid" (file links), "msgsid" (message links) or "kdtoken" (self
 * token). The decrypt methods give null when the parameter is absent and "-1" when it is present but bad or its
 * session has ended (decryptTokenSessionId gives null then).
 */
public class EncreptSessionUtils {

    private static final Map<String, String> BINDING_FLAGS = new ConcurrentHashMap<>();

    public static String encryptSessionId(String sessionId) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(Encrypters.encode(sessionId).getBytes(StandardCharsets.UTF_8));
    }

    public static String decryptSessionId(HttpServletRequest request) {
        return fromParameter(request, "encsid", "-1");
    }

    public static String decryptMessageLoginSessionId(HttpServletRequest request) {
        return fromParameter(request, "msgsid", "-1");
    }

    public static String decryptTokenSessionId(HttpServletRequest request) {
        return fromParameter(request, "kdtoken", null);
    }

    /** The live session the ticket stands for, else null. */
    public static String getSessionIDByTicket(String ticket) {
        String sessionId;
        try {
            String encrypted = new String(Base64.getUrlDecoder().decode(ticket), StandardCharsets.UTF_8);
            sessionId = Encrypters.isEncrypted(encrypted) ? Encrypters.decode(encrypted) : null;
        } catch (RuntimeException e) {
            return null;
        }
        return SessionManager.attributes(sessionId) == null ? null : sessionId;
    }

    /** A new flag that stands for the session while it lives. */
    public static String getBindingFlag(String sessionId) {
        String flag = UUID.randomUUID().toString().replace("-", "");
        BINDING_FLAGS.put(flag, sessionId);
        return flag;
    }

    public static String getSessionIdByBindingFlag(String flag) {
        String sessionId = flag == null ? null : BINDING_FLAGS.get(flag);
        if (sessionId != null && SessionManager.attributes(sessionId) == null) {
            BINDING_FLAGS.remove(flag);
            return null;
        }
        return sessionId;
    }

    private static String fromParameter(HttpServletRequest request, String name, String bad) {
        String ticket = request.getParameter(name);
        if (ticket == null || ticket.trim().isEmpty()) {
            return null;
        }
        String sessionId = getSessionIDByTicket(ticket.trim());
        return sessionId == null ? bad : sessionId;
    }
}
