/*
 * Issues, verifies, refreshes and revokes API access tokens, where each token is the id of a login
 * session created for the NEWAPI client. Issuing resolves the account and the user, sets the
 * thread's ApiContext, creates a session and returns its id with the expiry stored in that
 * session. Verifying, refreshing and account lookup read session attributes through a SessionDAO
 * keyed by the token, and refresh runs verification before it touches the session. Failures come
 * back as failed ApiCommonResult values carrying a TokenErrorCode, though only issuing catches
 * exceptions.
 */
package kd.bos.login.service.openapi;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.context.api.ApiContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.filter.LoginManage;
import kd.bos.login.service.session.SessionService;
import kd.bos.login.service.session.SessionServiceFactory;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.service.authorize.model.AccessTokenInfo;
import kd.bos.service.authorize.model.AccessTokenRequest;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.OAuth2Authentication;
import kd.bos.service.authorize.token.AccessTokenService;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionManager;
import kd.bos.util.NetAddressUtils;

import org.apache.commons.lang3.StringUtils;

public class AccessTokenServiceImpl implements AccessTokenService {

    /**
     * Resource project name passed to ResManager.loadKDString with each message key, so localized
     * error texts are looked up in that project.
     */
    private static final String BOS_LOGIN = "bos-login";
    private static Log logger = LogFactory.getLog(AccessTokenServiceImpl.class);

    private SessionService sessionService;

    public AccessTokenServiceImpl(){
        // Created for the NEWAPI client, the same client type that generateAccessToken writes into
        // its session parameters.
        sessionService = SessionServiceFactory.createSessionService(LoginClientEnum.NEWAPI);
    }

    /**
     * 第三方换取 token
     */
    @Override
    public ApiCommonResult<AccessTokenInfo> generateAccessToken(AccessTokenRequest tokenRequest) {

        try {
            // Request and response come from the thread-bound ApiRequestContext, so this method
            // must run inside an API request where that context has been set.
            ApiRequestContext context = ApiRequestContext.get();
            HttpServletRequest request = context.getRequest();
            HttpServletResponse response = context.getResponse();

            // 判断是否存在服务, 获取账套信息
            Account account = LoginAccountFactory.createInstanceByCustom(tokenRequest.getAccountId()).getAccount();
            // An unknown accountId yields a null account, which is reported as invalid parameters
            // rather than thrown.
            if (account == null) {
                return new ApiCommonResult().fail(ResManager.loadKDString("参数错误，无法获取租户ID，请联系管理员。", "LoginAPI_4", BOS_LOGIN), TokenErrorCode.API_REQUEST_INVALID_PARAMETERS.getCode());
            }

            // 判断用户是否存在，获取用户信息
            Map<String, String> userInfo = LoginUserService.getErpUserInfoByUserId(account, String.valueOf(tokenRequest.getAgentUserId()), tokenRequest.getLang());
            // An empty map means no user matched agentUserId within this account.
            if (userInfo.isEmpty()) {
                return new ApiCommonResult().fail(ResManager.loadKDString("您的账号在系统中不存在。", "LoginFilter_10", BOS_LOGIN), TokenErrorCode.API_REQUEST_INVALID_PARAMETERS.getCode());
            }

            // 设置 API 上下文
            ApiContext apiContext = ApiContext.create();
            apiContext.setAppId(tokenRequest.getThirdId());
            apiContext.setAppNum(tokenRequest.getThirdAppNumber());
            // Installed as the thread's ApiContext before getSession runs, carrying the
            // third-party app id and app number.
            ApiContext.set(apiContext);

            // 写入session
            SessionParams sessionParams = new SessionParams();
            sessionParams.setClientEnum(LoginClientEnum.NEWAPI);
            sessionParams.setMpUser(userInfo);
            sessionParams.setLang(Lang.from(tokenRequest.getLang()));
            sessionParams.setIP(NetAddressUtils.getRemoteHost(request));
            sessionParams.setCopyToClient(true);
            // The timeout comes from the tenant's token setting, the same source
            // refreshAccessToken uses to compute its expiry.
            sessionParams.setTimeOut(ThirdAPIAPPUtils.getTokenTimeout(tokenRequest.getTenantId()));


            // The returned session id is the access token itself.
            String sessionId = this.sessionService.getSession(request, response, account, sessionParams);

            // 拼接结果
            AccessTokenInfo accessTokenInfo = new AccessTokenInfo();
            accessTokenInfo.setToken(sessionId);
            accessTokenInfo.setTokenType("access_token");
            // Passing null makes getExpiredTime read expiredTime from the session just written. If
            // that attribute is blank, the expiry is reported as 0.
            accessTokenInfo.setExpires(getExpiredTime(SessionDAOFactory.getSessionDAO(sessionId), null) );

            return new ApiCommonResult().success(accessTokenInfo);
        } catch (Exception ex) {
            // Any exception, including one from the account or user lookup, is logged and returned
            // as a SERVICE_ERROR result whose message is the exception's message.
            logger.error(ex);
            return new ApiCommonResult().fail(ex.getMessage(), TokenErrorCode.SERVICE_ERROR.getCode());
        }
    }

    /**
     * 验证 token
     * 如果 token 有效，则刷新失效时间
     */
    @Override
    public ApiCommonResult<AccessTokenInfo> refreshAccessToken(OAuth2Authentication authentication) {

        // 如果失败，就直接返回
        ApiCommonResult<AccessTokenInfo> result = verifyAccessToken(authentication);
        // A failed verification is returned unchanged, so the session is not touched when the
        // token's session account does not match.
        if(!result.getStatus()){
            return result;
        }

        // 判断是否存在服务, 获取账套信息
        Account account = LoginAccountFactory.createInstanceByCustom(authentication.getAccountId()).getAccount();
        if (account == null) {
            return new ApiCommonResult().fail(ResManager.loadKDString("参数错误，无法获取租户ID，请联系管理员。", "LoginAPI_4", BOS_LOGIN), TokenErrorCode.API_REQUEST_INVALID_PARAMETERS.getCode());
        }

        // 刷新 session
        String token = authentication.getToken().getToken();
        // Touching extends the session's lifetime. The expiry returned afterwards is recomputed
        // from the tenant timeout instead of being read back from the session.
        SessionManager.touchSession(token);

        // The AccessTokenInfo from the request is changed in place and returned, which overwrites
        // the expiry that verifyAccessToken had just set.
        AccessTokenInfo accessTokenInfo = authentication.getToken();
        accessTokenInfo.setExpires(getExpiredTime(account.getTenantId()));
        return new ApiCommonResult().success(accessTokenInfo);
    }

    /**
     * 清除 token
     */
    @Override
    public ApiCommonResult<String> withdrawAccessToken(OAuth2Authentication authentication) {
        ApiRequestContext context = ApiRequestContext.get();
        HttpServletRequest request = context.getRequest();
        HttpServletResponse response = context.getResponse();

        // 判断是否存在服务, 获取账套信息
        Account account = LoginAccountFactory.createInstanceByCustom(authentication.getAccountId()).getAccount();
        if (account == null) {
            return new ApiCommonResult().fail(ResManager.loadKDString("参数错误，无法获取租户ID，请联系管理员。", "LoginAPI_4", BOS_LOGIN), TokenErrorCode.API_REQUEST_INVALID_PARAMETERS.getCode());
        }

        AccessTokenInfo accessTokenInfo = authentication.getToken();
        // 清除 session
        new LoginManage().removeSessionId(request, response, accessTokenInfo.getToken(), account.getAccountId(),account.getTenantId());
        return ApiCommonResult.getSuccessResult("0", null);
    }

    /**
     * 验证 token
     */
    @Override
    public ApiCommonResult<AccessTokenInfo> verifyAccessToken(OAuth2Authentication authentication) {
        AccessTokenInfo accessTokenInfo = authentication.getToken();
        Map<String, String> sessionInfo = getSessionInfo(accessTokenInfo.getToken());
        // A missing session gives a null accountId, which equals no caller accountId. Unknown
        // tokens and tokens of another account therefore both fail as unauthorized.
        if (!authentication.getAccountId().equals(sessionInfo.get("accountId"))) {
            return new ApiCommonResult().fail("session is not find", TokenErrorCode.UNAUTHORIZED_ACCESS.getCode());
        }

        // 设置过期时间
        accessTokenInfo.setExpires(getExpiredTime(SessionDAOFactory.getSessionDAO(accessTokenInfo.getToken()), sessionInfo));
        return new ApiCommonResult().success(accessTokenInfo);
    }

    @Override
    public ApiCommonResult<String> getAccountIdByToken(OAuth2Authentication authentication) {

        Map<String, String> sessionInfo = getSessionInfo(authentication.getToken().getToken());
        String accountId = sessionInfo.get("accountId");

         // Blank covers both a missing attribute and an empty value, so a token without a live
         // session is rejected.
         if(StringUtils.isBlank(accountId)){
             return new ApiCommonResult().fail("Session not found", TokenErrorCode.UNAUTHORIZED_ACCESS.getCode());
         }

        return new ApiCommonResult().success(accountId);
    }


    /**
     * Fetches a fixed list of fifteen session attributes in one call. Callers here use only
     * accountId and expiredTime.
     */
    private Map<String, String> getSessionInfo(String token) {
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(token);
        return sessionDAO.getAttributesAsMap(new String[]{
                "tenantId", "sandboxId", "language", "userId", "userName", "userOpenId",
                "orgId", "userType", "yzjAppId", "yzjAppTicket", "accountId", "uid",
                "loginOrg", "client", "expiredTime"});
    }

    /**
     * Reads expiredTime from sessionInfo when it is given; otherwise it fetches only that
     * attribute from the DAO. A blank value yields 0, and a non-numeric one makes Long.parseLong
     * throw NumberFormatException.
     */
    private long getExpiredTime(SessionDAO sessionDAO, Map<String, String> sessionInfo) {
        if (sessionInfo == null) {
            sessionInfo = sessionDAO.getAttributesAsMap(new String[]{"expiredTime"});
        }
        String expiredTime = sessionInfo.get("expiredTime");
        if (StringUtils.isBlank(expiredTime)) {
            return 0;
        }
        return Long.parseLong(expiredTime);
    }

    /**
     * Adds the timeout in seconds to the current time taken at a fixed +8 offset, then reads the
     * result at that same offset, so it does not depend on the server clock's zone.
     */
    private long getExpiredTime(String tenantId) {
        // For example, a tenant timeout of 1800 seconds gives the current epoch milliseconds plus
        // 1,800,000.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.of("+8"));
        now = now.plusSeconds(ThirdAPIAPPUtils.getTokenTimeout(tenantId));
        return now.toInstant(ZoneOffset.of("+8")).toEpochMilli();
    }

}
