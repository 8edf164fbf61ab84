/*
 * Creates API sessions like ApiSessionService but never tries to reuse one. It takes the remote
 * host from the request passed in, and the token timeout from the account's tenant.
 */
package kd.bos.login.service.session.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.util.NetAddressUtils;

public class NewApiSessionService extends SessionServiceImpl {
    @Override
    protected String createNewSession0(HttpServletRequest request, HttpServletResponse response, Account currentCenter, SessionParams params) {
        return SessionUtils.createNewSession4WS(currentCenter, params.getLang(), NetAddressUtils.getRemoteHost(request),
                params.getMpUser(), params.getClientEnum(), ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
    }
}
