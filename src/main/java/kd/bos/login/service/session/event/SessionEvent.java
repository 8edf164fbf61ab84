/*
 * The base event describing a session: its id, two client levels, user info, the originating
 * SessionParams and the current account. Every value is assigned once in the constructor and there
 * are no setters. Subclasses such as CreateSessionEvent can still change the protected fields and
 * add data of their own.
 */
package kd.bos.login.service.session.event;

import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.session.dto.SessionParams;

public class SessionEvent {
    protected String sessionId;
    protected LoginClientEnum clientLevel1;
    protected LoginClientEnum clientLevel2;
    protected Map<String, String>  userInfo;
    protected SessionParams params;
    protected Account currentCenter;

    /**
     * Stores each argument reference as given, without null checks or copies.
     */
    public SessionEvent(String sessionId,
                        LoginClientEnum clientLevel1,
                        LoginClientEnum clientLevel2,
                        Map<String, String> userInfo,
                        SessionParams params,
                        Account currentCenter) {
        this.sessionId = sessionId;
        this.clientLevel1 = clientLevel1;
        this.clientLevel2 = clientLevel2;
        this.userInfo = userInfo;
        this.params = params;
        this.currentCenter = currentCenter;
    }
    public String getSessionId() {
        return sessionId;
    }
    public LoginClientEnum getClientLevel1() {
        return clientLevel1;
    }
    public LoginClientEnum getClientLevel2() {
        return clientLevel2;
    }
    /**
     * Returns the same map that was passed to the constructor, not a copy.
     */
    public Map<String, String> getUserInfo() {
        return userInfo;
    }
    public SessionParams getParams() {
        return params;
    }
    public Account getCurrentCenter() {
        return currentCenter;
    }

}
