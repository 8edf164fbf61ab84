/*
 * Chooses the SessionService implementation by client type: API gets ApiSessionService, NEWAPI
 * gets NewApiSessionService, and null or any other value gets SessionServiceImpl. Every returned
 * service has a new OnlineUserManager and a new ApiSessionReusingManager registered as listeners.
 * Those listener objects are separate per call, but the reuse cache is shared through its static
 * field.
 */
package kd.bos.login.service.session;

import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.OnlineUserManager;
import kd.bos.login.service.session.impl.ApiSessionService;
import kd.bos.login.service.session.impl.NewApiSessionService;
import kd.bos.login.service.session.impl.SessionServiceImpl;

public class SessionServiceFactory {
    
    public static SessionService createSessionService() {
        return createSessionService(null);
    }

    public static SessionService createSessionService(LoginClientEnum loginClientEnum) {
        
        SessionService sessionService;

        if(LoginClientEnum.API == loginClientEnum) {
            sessionService = new ApiSessionService();
        }else if (LoginClientEnum.NEWAPI == loginClientEnum) {
            sessionService = new NewApiSessionService();
        } else {
            sessionService = new SessionServiceImpl();
        }

        //创建在线用户信息监听器，管理在线用户信息的写入和删除
        OnlineUserManager onlineUserManager = new OnlineUserManager();
        sessionService.listenSessionEvent(onlineUserManager);

        //创建API请求的 session 复用监听器
        ApiSessionReusingManager apiSessionReusingManager = new ApiSessionReusingManager();
        sessionService.listenSessionEvent(apiSessionReusingManager);


        return sessionService;
    }
}
