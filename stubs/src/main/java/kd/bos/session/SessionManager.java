// Stand-in for the host platform: the in-memory session store (ids, attributes, expiry in seconds, session cookie, timeout listeners).
package kd.bos.session;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;

import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A session lives until it is removed or until its timeout (seconds) passes without a touch; each read of its
 * attributes touches it. When it times out, each registered SessionListener gets destroy(sessionId) once; a removed
 * session is not announced. The session id travels in the cookie SESSION_COOKIE.
 * Beside the attributes, each session keeps a cache value "userId,orgId,client,accountId,tenantId,loginIP,language"
 * (getUserIdFromCach) until removeCacheValue. Attribute "expiredTime" holds the epoch millis at which the session ends.
 */
public class SessionManager {

    public static final String SESSION_COOKIE = "KERPSESSIONID";

    private static Log logger = LogFactory.getLog(SessionManager.class);

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Entry> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, String> CACHE_VALUES = new ConcurrentHashMap<>();
    private static final List<SessionListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final ScheduledExecutorService SWEEPER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "session-expiry");
        t.setDaemon(true);
        return t;
    });

    static {
        SWEEPER.scheduleWithFixedDelay(SessionManager::expireDue, 1, 1, TimeUnit.SECONDS);
    }

    private static final class Entry {
        final Map<String, String> attrs = new ConcurrentHashMap<>();
        final int timeout;
        volatile long expiresAt;

        Entry(Map<String, String> attrs, int timeout) {
            this.attrs.putAll(attrs);
            this.timeout = timeout;
            touch();
        }

        void touch() {
            expiresAt = System.currentTimeMillis() + timeout * 1000L;
            attrs.put("expiredTime", String.valueOf(expiresAt));
        }

        boolean expired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }

    /** For the launcher: the listener is told of every session that times out from now on. */
    public static void addSessionListener(SessionListener listener) {
        LISTENERS.add(listener);
    }

    /** A new session with the given timeout in seconds; returns its id. */
    public static String newSession(SessionInfo si, int timeout) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String id = Hex.encodeHexString(bytes);
        Map<String, String> attrs = si.toMap();
        attrs.put("gloableSessionId", id);
        SESSIONS.put(id, new Entry(attrs, timeout > 0 ? timeout : SessionDAO.DEFAULT_TIMEOUT));
        CACHE_VALUES.put(id, String.join(",", nvl(si.getUserId()), nvl(si.getOrgId()), nvl(si.getClient()),
                nvl(si.getAccountId()), nvl(si.getTenantId()), nvl(si.getLoginIP()), nvl(si.getLanguage())));
        return id;
    }

    /** A new session with the tenant's timeout; copyToClient writes the session cookie. */
    public static String newSession(HttpServletRequest request, HttpServletResponse response, SessionInfo si,
            boolean copyToClient) {
        String id = newSession(si, SessionDAO.getSessionTimeout(si.getTenantId()));
        if (copyToClient) {
            writeCookieData(request, response, SESSION_COOKIE, id);
        }
        return id;
    }

    /** Puts the session id into the client's cookie (a blank id clears it) and touches the session. */
    public static void copySession(HttpServletRequest request, HttpServletResponse response, String sessionId) {
        if (sessionId != null && !sessionId.isEmpty()) {
            touchSession(sessionId);
        }
        writeCookieData(request, response, SESSION_COOKIE, sessionId == null ? "" : sessionId);
    }

    public static void touchSession(String sessionId) {
        Entry entry = live(sessionId);
        if (entry != null) {
            entry.touch();
        }
    }

    /** Sets one attribute of a live session; a null value removes it. */
    public static void editSessionValue(String sessionId, String key, String value) {
        Entry entry = live(sessionId);
        if (entry != null && key != null) {
            if (value == null) {
                entry.attrs.remove(key);
            } else {
                entry.attrs.put(key, value);
            }
        }
    }

    public static void removeSession(String sessionId) {
        if (sessionId != null) {
            SESSIONS.remove(sessionId);
            CACHE_VALUES.remove(sessionId);
        }
    }

    public static void removeSession(HttpServletRequest request, HttpServletResponse response, String sessionId) {
        removeSession(sessionId);
        writeCookieData(request, response, SESSION_COOKIE, "");
    }

    public static String getUserIdFromCach(String sessionId) {
        return sessionId == null ? null : CACHE_VALUES.get(sessionId);
    }

    public static void removeCacheValue(String sessionId) {
        if (sessionId != null) {
            CACHE_VALUES.remove(sessionId);
        }
    }

    /** Sessions are kept only in memory here: drops the stored session. */
    public static void removeDBSession(Account account, String sessionId) {
        if (sessionId != null) {
            SESSIONS.remove(sessionId);
        }
    }

    /** HttpOnly cookie on the context path; an empty value deletes the cookie. */
    public static void writeCookieData(HttpServletRequest request, HttpServletResponse response, String name,
            String value) {
        Cookie cookie = new Cookie(name, value == null ? "" : value);
        String path = request == null ? "" : request.getContextPath();
        cookie.setPath(path == null || path.isEmpty() ? "/" : path);
        cookie.setHttpOnly(true);
        if (value == null || value.isEmpty()) {
            cookie.setMaxAge(0);
        }
        response.addCookie(cookie);
    }

    public static String getCookieDataByName(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /** The attributes of a live session (a live view), or null; the read touches the session. */
    static Map<String, String> attributes(String sessionId) {
        Entry entry = live(sessionId);
        if (entry == null) {
            return null;
        }
        entry.touch();
        return entry.attrs;
    }

    /** Timeout in seconds of a live session, or -1. */
    public static int getTimeout(String sessionId) {
        Entry entry = live(sessionId);
        return entry == null ? -1 : entry.timeout;
    }

    private static Entry live(String sessionId) {
        Entry entry = sessionId == null ? null : SESSIONS.get(sessionId);
        if (entry != null && entry.expired()) {
            expire(sessionId, entry);
            return null;
        }
        return entry;
    }

    private static void expireDue() {
        SESSIONS.forEach((id, entry) -> {
            if (entry.expired()) {
                expire(id, entry);
            }
        });
    }

    private static void expire(String sessionId, Entry entry) {
        if (SESSIONS.remove(sessionId, entry)) {
            fire(sessionId);
            CACHE_VALUES.remove(sessionId);
        }
    }

    private static void fire(String sessionId) {
        for (SessionListener listener : LISTENERS) {
            try {
                listener.destroy(sessionId);
            } catch (Throwable t) {
                logger.error("session listener failed for " + sessionId, t);
            }
        }
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }
}
