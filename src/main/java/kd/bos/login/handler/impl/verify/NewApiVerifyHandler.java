/*
 * Authenticates requests under /kapi/ through the open API authorize service and, on success,
 * builds a request context for the caller. doHandle wraps the request and keeps the auth result in
 * a field that createRequestForLoadSession reads. It then resolves user info from the result or by
 * agent user id, sets the access token as the session id, creates the context and forwards the
 * wrapped request. A failure carrying the old-validation code returns with no response call; any
 * other failure ends with doResponse.
 */
package kd.bos.login.handler.impl.verify;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContextCreator;
import kd.bos.context.api.ApiContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.filter.HandleResult;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.service.openapi.TokenErrorCode;
import kd.bos.login.spi.OpenApiServiceManager;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.service.authorize.http.KDSignHttpServletRequestWrapper;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.session.SessionInfo;
import kd.bos.util.NetAddressUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * /kapi/ 开放接口请求的认证
 */
public class NewApiVerifyHandler extends AbstractLoginHandler {

    /**
     * The match uses startsWith on the real URL, so a bare "/kapi" without the trailing slash does
     * not match.
     */
    private static final String KAPI_RESOURCE_URL = "/kapi/";

    /**
     * Per-request state kept on the instance. It is set in doHandle before
     * createRequestForLoadSession reads it.
     */
    private ApiCommonResult<AuthResult> apiAuthResult;

    public NewApiVerifyHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() {
        return context.getRealUrl().startsWith(KAPI_RESOURCE_URL);
    }

    @Override
    protected void doHandle() throws Exception {
        // 包装请求后走统一认证，要求旧认证方式时直接返回
        KDSignHttpServletRequestWrapper requestWrapperNew = new KDSignHttpServletRequestWrapper(context.getRequestWrapper());
        // The authorize service sees the wrapped request, and the same wrapper is what gets
        // forwarded at the end.
        apiAuthResult = OpenApiServiceManager.getApiAuthorizeService().auth(requestWrapperNew, context.getResponseWrapper(), context.getFilterChain());
        // This check comes before the general failure check, so the old-validation code leaves
        // without doResponse. The code comparison ignores case.
        if (!apiAuthResult.getStatus() && TokenErrorCode.OLD_VALIDWAY.getCode().equalsIgnoreCase(apiAuthResult.getErrorCode())) {
            return;
        } else if (!apiAuthResult.getStatus()) {
            doResponse();
            return;
        }
        // 认证成功，组装用户信息
        HandleResult result = new HandleResult();
        result.setAccountId(apiAuthResult.getData().getAccountId());
        // The account is built from the authenticated account id and the context tenant, not from
        // request parameters.
        Account currentCenter = LoginAccountFactory.createInstanceByCustom(apiAuthResult.getData().getAccountId(), context.getTenantId()).getAccount();
        Long agentUserId = apiAuthResult.getData().getAgentUserId();
        Map<String, String> userInfo = apiAuthResult.getData().getUserInfo();
        // Either an agent user id or non-empty user info must be present. With neither, a
        // parameter error is thrown before any lookup.
        if (agentUserId == null && MapUtils.isEmpty(userInfo)) {
            throw new KDException(
                    new ErrorCode(TokenErrorCode.API_REQUEST_INVALID_PARAMETERS.getCode(), ResManager.loadKDString("参数错误，用户不存在。", "LoginAPI_8", "bos-login")));
        }
        // An agent user id takes precedence: the user info from the auth result is replaced by a
        // lookup in the account, made in the request's login language.
        if (agentUserId != null) {
            Lang lang = LoginLangUtils.getLoginLanguage(requestWrapperNew);
            userInfo = LoginUserService.getErpUserInfoByUserId(currentCenter, agentUserId.toString(), lang.name());
        }
        // This second check catches a lookup that found nothing, for example an agent user id with
        // no user in the account.
        if (MapUtils.isEmpty(userInfo)) {
            throw new KDException(new ErrorCode(TokenErrorCode.API_REQUEST_INVALID_PARAMETERS.getCode(),
                    ResManager.loadKDString("您的账号在系统中不存在。", "LoginFilter_10", "bos-login")));
        }
        result.setUserInfo(userInfo);
        // 以认证返回的accessToken作为会话id
        handlerResult.changeSessionId(apiAuthResult.getData().getAccessToken());
        // Runs after changeSessionId because it tests handlerResult's session id to choose how the
        // context is built.
        createRequestForLoadSession(result, currentCenter, userInfo);
        doForward(requestWrapperNew);
    }

    /**
     * Builds the request context in one of two ways. If handlerResult has a non-empty session id,
     * that session's info is loaded and used. Otherwise an ApiContext is set with the third-party
     * app number and id, and the context is created from a new SessionInfo under the session id
     * "-1".
     */
    private void createRequestForLoadSession(HandleResult result, Account currentCenter, Map<String, String> userInfo) {
        if (StringUtils.isNotEmpty(handlerResult.getSessionId())) {
            SessionInfo sessionInfo = SessionUtils.getSessinInfoBySessionId(handlerResult.getSessionId());
            RequestContextCreator.create(context.getRequestWrapper(), handlerResult.getSessionId(), sessionInfo, false);
        } else {
            ApiContext apiContext = ApiContext.create();
            apiContext.setAppNum(apiAuthResult.getData().getThirdAppNumber());
            apiContext.setAppId(apiAuthResult.getData().getThirdId());
            ApiContext.set(apiContext);
            SessionInfo si = new SessionInfo();
            if (currentCenter != null) {
                si.setTenantId(currentCenter.getTenantId());
            }
            // Fields are copied from the user info keys forgid, fid, ftruename, fopenid, userType
            // and fuid; a missing key yields null.
            si.setOrgId(userInfo.get("forgid"));
            si.setUserId(userInfo.get("fid"));
            si.setUserName(userInfo.get("ftruename"));
            si.setUserOpenId(userInfo.get("fopenid"));
            si.setUserType(userInfo.get("userType"));
            si.setLoginIP(NetAddressUtils.getRemoteHost(context.getRequestWrapper()));
            if (result.getLanguage() != null) {
                si.setLanguage(result.getLanguage().toString());
            }
            si.setUid(userInfo.get("fuid"));
            si.setClient(LoginClientEnum.API.getDesc());
            si.setAccountId(currentCenter.getAccountId());
            // The login time is formatted as year-month-day hours:minutes:seconds in the JVM
            // default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            si.setLoginTime(df.format(new Date()));
            si.setAuthType(result.getAuthType());
            // The auth result's own auth type overrides the one copied from result, but only when
            // it is not blank.
            if (StringUtils.isNotBlank(apiAuthResult.getData().getAuthType())) {
                si.setAuthType(apiAuthResult.getData().getAuthType());
            }
            // Concatenating with "" turns the third-party id into a string, so a null id becomes
            // "null".
            si.setApi3rdAppId(apiAuthResult.getData().getThirdId() + "");
            si.setApi3rdAppNum(apiAuthResult.getData().getThirdAppNumber());
            RequestContextCreator.create(context.getRequestWrapper(), "-1", si, false);
        }
    }

}
