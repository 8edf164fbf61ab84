// Stand-in for the host platform: fills this thread's RequestContext from a logged-in session.
package kd.bos.context;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.lang.Lang;
import kd.bos.session.SessionInfo;

public class RequestContextCreator {

    public static void create(HttpServletRequest request, String globalSessionId, SessionInfo si) {
        create(request, globalSessionId, si, true);
    }

    /** The last flag (whether the request is checked further) is not used by this host. */
    public static void create(HttpServletRequest request, String globalSessionId, SessionInfo si, boolean check) {
        RequestContext.set(fromSession(globalSessionId, si));
    }

    /** Without a request (session work in the background); the client name is not kept. */
    public static void createForOnlySesssion(String globalSessionId, SessionInfo si, String client) {
        RequestContext.set(fromSession(globalSessionId, si));
    }

    private static RequestContext fromSession(String globalSessionId, SessionInfo si) {
        RequestContext rc = new RequestContext();
        rc.globalSessionId = globalSessionId;
        rc.tenantId = si.getTenantId();
        rc.accountId = si.getAccountId();
        rc.userId = si.getUserId();
        rc.userName = si.toMap().get("userName");
        rc.userOpenId = si.getUserOpenId();
        rc.orgId = NumberUtils.toLong(si.getOrgId(), 0L);
        rc.lang = Lang.from(si.getLanguage());
        return rc;
    }
}
