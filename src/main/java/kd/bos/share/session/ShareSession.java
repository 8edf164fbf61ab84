/*
 * Opens an anonymous web session for a share link. getShareSessionId has createSessionByShareId
 * log in a synthetic user built from the share id and the orig value. It then caches the mapping
 * from share id to session id, plus the reverse mapping with a 3600 lifetime argument.
 */
package kd.bos.share.session;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.session.SessionManager;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

public class ShareSession {

    public static String getShareSessionId(HttpServletRequest request, HttpServletResponse response, String shareId, String acid, String orig) {
        String globalSessionId = null;
        if (globalSessionId == null) {
            globalSessionId = createSessionByShareId(request, response, shareId, acid, orig);
            CacheLoginData.setAttribute("share", shareId, globalSessionId);
            // map the session id back to the share id
            CacheLoginData.setAttribute("nocode_share", globalSessionId, shareId, 3600);
            return globalSessionId;
        } else {
            SessionManager.copySession(request, response, globalSessionId);
            return globalSessionId;
        }
    }

    private static String createSessionByShareId(HttpServletRequest request, HttpServletResponse response, String shareId, String acid, String orig) {
        // The tenant code comes from the request's reverse-proxy data, while the account comes
        // from acid.
        String tenantId = RevProxyUtil.getTenantCode(request);
        Account currentCenter = AccountUtils.getAccountById(acid);
        LoginClientEnum lType = LoginClientEnum.WEB;
        Map<String, String> userInfo = getShareUserInfo(tenantId, shareId, orig);
        String shareSessionId = SessionUtils.createNewSession(request, response, currentCenter,
                LoginLangUtils.getLoginLanguage(request),
                NetAddressUtils.getRemoteHost(request), userInfo, lType, 5000,
                true);
        return shareSessionId;
    }


    /**
     * Builds the synthetic user: the share id becomes fid, orig becomes forgid, the true name is
     * "share" and the open id is empty.
     */
    private static Map<String, String> getShareUserInfo(String tenantId, String shareId, String orig) {
        Map<String, String> user = new HashMap<>(8);
        user.put("forgid", orig);
        user.put("fid", shareId);
        user.put("ftruename", "share");
        user.put("fopenid", "");
        user.put("userType", "1");
        user.put("sessionType", "2");
        user.put("tenantId", tenantId);
        return user;
    }
}
