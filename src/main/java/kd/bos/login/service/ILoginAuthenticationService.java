/*
 * Extension contract for login authentication. Implementers must supply third-party app
 * configuration by app id and type. Custom authentication, authorization-code generation and
 * redirect-URL generation default to null, so callers must treat null as not provided.
 */
package kd.bos.login.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.login.model.LoginAuthResult;

public interface ILoginAuthenticationService {

    Map<String, Object> initThirdAppsConfig(String appId, String type);

    default LoginAuthResult customLoginAuth(HttpServletRequest servletRequest, Account currentCenter, long userId) {
        return null;
    }

    default Map<String, Object> generateAuthorizaCode(HttpServletRequest servletRequest, Account currentCenter, String userId) {
        return null;
    }

    default Map<String, Object> generateRedirectURL(HttpServletRequest servletRequest, Account currentCenter, String sessionId) {
        return null;
    }
}
