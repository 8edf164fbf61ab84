/*
 * A session event that can also carry the parsed request body of an API login.
 */
package kd.bos.login.service.session.event;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.session.dto.SessionParams;

public class CreateSessionEvent extends SessionEvent {
    private Map<String, String> postData;

    public CreateSessionEvent(String sessionId,
        LoginClientEnum clientLevel1,
        LoginClientEnum clientLevel2,
        Map<String, String> userInfo,
        SessionParams params,
        Account currentCenter) {
        super(sessionId, clientLevel1, clientLevel2, userInfo, params, currentCenter);
    }
    /**
     * Parses the body only when the client is LoginClientEnum.API. For any other client it returns
     * early and leaves postData null.
     */
    public void trySetPostData(HttpServletRequest request, HttpServletResponse response, LoginClientEnum clientEnum) {
        if (LoginClientEnum.API != clientEnum) {
            return;
        }
        ApiRequestContext apiRequestContext = new ApiRequestContext(request, response);
        postData = apiRequestContext.getPostData(HashMap.class);
    }
    /**
     * Returns null until trySetPostData has run for an API client.
     */
    public Map<String, String> getPostData() {
        return postData;
    }
}
