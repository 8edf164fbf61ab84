/*
 * Resolves anonymous no-code share links: requests whose URI holds "/share/" are claimed unless a
 * valid session already belongs to a real user. route takes the id after that segment, looks the
 * share up, and rejects a missing or expired share with code 40100. Otherwise ShareSession
 * supplies a session id, which doHandle passes to doSuccess. A 40100 failure sends the browser to
 * the share-expired page, and any other failure is only logged.
 */
package kd.bos.login.handler.impl.common;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.login.CacheLoginData;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.login.utils.LoginUtils;
import kd.bos.share.NoCodeShare;
import kd.bos.share.service.NoCodeShareSerivce;
import kd.bos.share.service.ShareSerivce;
import kd.bos.share.session.ShareSession;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

/**
 * nocode 分享请求
 *
 */
public class CodelessShareResourceHandler extends AbstractLoginHandler {
    /**
     * Lookup used by route; the result of getShareById is cast to NoCodeShare.
     */
    private ShareSerivce shareSerivce = new NoCodeShareSerivce();
    private static final String NO_CODE_SHARE_PREFIX = "/share/";
    private static final String UNDER_LINE = "_";
    /**
     * Thrown for both a missing share and an expired one, and the only code that doHandle answers
     * with the expired-page redirect.
     */
    private static final String errorCode = "40100";//分享链接过期错误码

    public CodelessShareResourceHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    /**
     * 匹配nocode分享请求：
     * 有效session且上下文未识别到用户，判定为nocode分享请求
     */
    @Override
    public boolean isMatch() {
        if (!context.getRequestURI().contains(NO_CODE_SHARE_PREFIX)) {
            return false;
        }
        // With no valid client session the request always matches, and so does a session that has
        // the cached nocode_share attribute. A session without it matches only when its user id is
        // blank, "-1" or "0", so a session of user "1001" is not matched.
        if (validClientSession()) {
            String shareIdCache = CacheLoginData.getAttribute("nocode_share", getClientSession());
            if (StringUtils.isEmpty(shareIdCache)) {
                String userId = LoginUtils.getUserIdFromSession(getClientSession(), true);
                return StringUtils.isBlank(userId) || "-1".equals(userId) || "0".equals(userId);
            }
        }
        return true;
    }


    /**
     * 根据nocode share request获取匿名shareSessionid,
     * 如果匹配到nocode分享session，则设置匿名nocodeshareSession
     */
    @Override
    protected void doHandle() throws Exception {
        try {
            // An empty Optional, from an id with no underscore or with a non-numeric first part,
            // calls neither doSuccess nor any failure path here.
            Optional<String> session = route(context.getRequestWrapper(), context.getResponseWrapper());
            if (session.isPresent()) {
                doSuccess(session.get());
            }
        } catch (KDException ex) {
            logger.error(ex);
            // Only the share-link code redirects; other KDExceptions, and the RuntimeException
            // route throws for a missing id, are only logged.
            if (errorCode.equals(ex.getErrorCode().getCode())) {
                HttpServletResponse response = context.getResponseWrapper();
                response.sendRedirect(UrlService.getDomainContextUrl() + "/nocode/shareExpired.html");
                doResponse();
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    private Optional<String> route(HttpServletRequest request, HttpServletResponse response) {
        // A real URL ending in "/share/123_abc_x" splits into [prefix, "123_abc_x"], so element 1
        // is the share id.
        String[] shares = context.getRealUrl().split(NO_CODE_SHARE_PREFIX);
        String shareid = null;
        if (shares.length != 0) {
            shareid = shares[1];
        }
        if (null == shareid) {
            throw new RuntimeException(ResManager.loadKDString("没有shareid！", "ShareRouteService_0",
                    "bos-login", new Object[0]));
        }
        if (shareid.contains(UNDER_LINE)) {
            // For "123_abc_x" the parts are "123", "abc" and "x": the first two look up the share,
            // and all three go to getShareSessionId.
            String[] shareParts = shareid.split(UNDER_LINE);
            if (StringUtils.isNumeric(shareParts[0])) {
                NoCodeShare noCodeShare = (NoCodeShare) shareSerivce.getShareById(shareParts[0], shareParts[1]);
                if (noCodeShare == null) {
                    throw new KDException(new ErrorCode(errorCode,
                            ResManager.loadKDString("分享链接已失效！", "ShareRouteService_2",
                                    "bos-login", new Object[0])));
                }
                // Expiry is compared in epoch milliseconds, so a share still passes at exactly its
                // expire time.
                long now = System.currentTimeMillis();
                if (now > noCodeShare.getExpireTime()) {
                    throw new KDException(new ErrorCode(errorCode,
                            ResManager.loadKDString("分享链接已过期！", "ShareRouteService_1",
                                    "bos-login", new Object[0])));
                }
                return Optional.of(ShareSession.getShareSessionId(request, response, shareParts[0], shareParts[1], shareParts[2]));
            }
        }
        return Optional.empty();
    }

}
