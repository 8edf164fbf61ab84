/*
 * A session service for API clients that tries to reuse an existing session before creating a new
 * one. getSession first parses the request body and asks ApiSessionReusingManager for a reusable
 * session id. Only when that Optional is empty does it fall through to the inherited
 * createNewSession. The token timeout comes from the tenant of the current account rather than
 * from SessionParams.
 */
package kd.bos.login.service.session.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.login.service.session.ApiSessionReusingManager;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.util.NetAddressUtils;

public class ApiSessionService extends SessionServiceImpl {
    /**
     * Each service instance holds its own manager, created when the instance is built.
     */
    private ApiSessionReusingManager apiSessionReusingManager = new ApiSessionReusingManager();
    @Override
    protected String createNewSession0(HttpServletRequest request, HttpServletResponse response,
                                       Account currentCenter, SessionParams params) {
        // The remote host is read from the request held by the current ApiRequestContext, not from
        // the request parameter. The token timeout is looked up by the account's tenant id.
        return SessionUtils.createNewSession4WS(currentCenter, params.getLang(), NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()),
                params.getMpUser(), params.getClientEnum(), ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
    }

    @Override
    public String getSession(HttpServletRequest request, HttpServletResponse response,
                             Account currentCenter, SessionParams params) {
        // Reuse is tried first, so a present result skips session creation entirely.
        Optional<String> resultForReusing = tryReusingSession(request, response, currentCenter, params);
        if (resultForReusing.isPresent()) {
            return resultForReusing.get();
        }
        return createNewSession(request, response, currentCenter, params);
    }
    private Optional<String> tryReusingSession(HttpServletRequest request, HttpServletResponse response,
                                     Account currentCenter, SessionParams params) {
        // Wraps the servlet request and response so the body can be read as a map and handed to
        // the reusing manager.
        ApiRequestContext apiRequestContext = new ApiRequestContext(request, response);
        Map<String, String> postData = apiRequestContext.getPostData(HashMap.class);
        return apiSessionReusingManager.tryReusingSession(postData, params,  currentCenter);
    }

}
