// Stand-in for the host platform: opens a guest session (user -1) for the tenant and account of the current request.
package kd.bos.session;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

public class GuestUtiils {

    public static String getGuestUserSessionId() {
        RequestContext ctx = RequestContext.get();
        String tenantId = ctx == null ? SystemPropertyUtils.getProptyByTenant("tenant.code", null) : ctx.getTenantId();
        SessionInfo si = new SessionInfo();
        si.setTenantId(tenantId);
        si.setAccountId(ctx == null ? null : ctx.getAccountId());
        si.setUserId("-1");
        si.setUid("-1");
        si.setUserName("Guest");
        si.setUserType("1");
        si.setOrgId("0");
        si.setLoginOrg("0");
        si.setClient("web");
        si.setLanguage(Lang.get().name());
        return SessionManager.newSession(si, SessionDAO.getSessionTimeout(tenantId));
    }
}
