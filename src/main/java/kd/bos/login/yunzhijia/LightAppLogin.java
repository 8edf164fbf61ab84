package kd.bos.login.yunzhijia;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Login from inside a Yunzhijia light app: the app id and ticket given by the app identify the
 * user; the implementation creates the session and answers the request.
 */
public interface LightAppLogin {

    void lightAppLogin(HttpServletRequest request, HttpServletResponse response, String tenantNo, String appId,
            String ticket);
}
