/*
 * Guava EventBus subscriber that registers an online user through OnlineUserUtil when a session is
 * created. Three checks must all pass in turn before registration: the level-1 client is WEB or
 * MOBILE, the user fid is present and not "0" or "-1", and the app type is not "YZJAPI". A failed
 * registration is only logged, so it never interrupts session creation.
 */
package kd.bos.login.service;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.session.event.CreateSessionEvent;
import kd.bos.login.utils.OnlineUserUtil;

public class OnlineUserManager {

    private static Log logger = LogFactory.getLog(OnlineUserManager.class);

    /**
     * AllowConcurrentEvents lets the EventBus call this handler from several threads at once, so
     * it keeps no instance state.
     */
    @Subscribe
    @AllowConcurrentEvents
    public void loginOnlineUser(CreateSessionEvent event) {
        if (!validateForClient(event)) {
            return;
        }
        if (!validateForGuest(event)) {
            return;
        }
        if (!validateForOther(event)) {
            return;
        }
        try {
            // The session id, the client description and the session timeout from the event
            // parameters are passed on as they are.
            OnlineUserUtil.login(event.getSessionId(), event.getClientLevel1().getDesc(),event.getParams().getTimeOut());
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            logger.error("onlineUser====>"+e.getMessage());
        }
    }


    private boolean validateForOther(CreateSessionEvent event) {
        // Sessions whose app type is "YZJAPI" are not counted as online users.
        if ("YZJAPI".equals(event.getParams().getAppType())) {
            return false;
        }
        return true;
    }

    /**
     * validate client
     *
     * @param event CreateSessionEvent
     * @return boolean
     */
    private boolean validateForClient(CreateSessionEvent event) {
        // Any other level-1 client type, or a null one, skips registration.
        return LoginClientEnum.WEB == event.getClientLevel1() || LoginClientEnum.MOBILE == event.getClientLevel1();
    }

    /**
     * validate user is not a guest
     * @param event CreateSessionEvent
     * @return boolean
     */
    private boolean validateForGuest(CreateSessionEvent event) {
        Map<String, String> userInfo = event.getUserInfo();
        // Rejects a missing fid and the two sentinel ids "0" and "-1", so only sessions with a
        // real user id are counted.
        return userInfo.get("fid") != null && !"0".equals(userInfo.get("fid")) && !"-1".equals(userInfo.get("fid"));
    }


}
