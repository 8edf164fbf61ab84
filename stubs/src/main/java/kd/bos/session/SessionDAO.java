// Stand-in for the host platform: reads and writes the attributes of one session in the in-memory session store.
package kd.bos.session;

import java.util.LinkedHashMap;
import java.util.Map;

public class SessionDAO {

    /** Seconds, when neither session.timeout nor &lt;tenantId&gt;_session.timeout is set. */
    static final int DEFAULT_TIMEOUT = 1800;

    private final String sessionId;

    SessionDAO(String sessionId) {
        this.sessionId = sessionId;
    }

    /** Session timeout in seconds for the tenant: setting session.timeout (per tenant: &lt;tenantId&gt;_session.timeout). */
    public static int getSessionTimeout(String tenantId) {
        String value = SystemPropertyUtils.getProptyByTenant("session.timeout", tenantId);
        try {
            return value == null ? DEFAULT_TIMEOUT : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT;
        }
    }

    /** Null when the session or the attribute does not exist. */
    public String getAttribute(String key) {
        Map<String, String> attrs = SessionManager.attributes(sessionId);
        return attrs == null ? null : attrs.get(key);
    }

    /** The asked attributes that exist; empty for a session that does not exist. */
    public Map<String, String> getAttributesAsMap(String... keys) {
        Map<String, String> result = new LinkedHashMap<>();
        Map<String, String> attrs = SessionManager.attributes(sessionId);
        if (attrs != null) {
            for (String key : keys) {
                String value = attrs.get(key);
                if (value != null) {
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    /** Ignored when the session does not exist. */
    public void setAttribute(String key, String value) {
        SessionManager.editSessionValue(sessionId, key, value);
    }
}
