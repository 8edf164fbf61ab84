// Stand-in for the host platform: accepts /kapi requests that carry a live access token (an API session id).
package kd.bos.service.authorize.auth;

import java.io.IOException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.authorize.http.KDSignHttpServletRequestWrapper;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionManager;
import kd.bos.session.SystemPropertyUtils;

/**
 * The token comes from header access_token, header accessToken or parameter access_token. No token: error code
 * "905" (the request uses an older way of authentication, left to the module). A token that is not a live session:
 * "401", written to the response. A live one is touched and answered with its account, user and app.
 * isEnhanceToken: setting openapi.enhanceToken.&lt;appNumber&gt; (per account: &lt;accountId&gt;_openapi...) is "true".
 */
public class ApiAuthorizeServiceImpl implements ApiAuthorizeService {

    private static Log logger = LogFactory.getLog(ApiAuthorizeServiceImpl.class);

    @Override
    public ApiCommonResult<AuthResult> auth(KDSignHttpServletRequestWrapper request, HttpServletResponse response,
            FilterChain chain) {
        String token = request.getHeader("access_token");
        if (token == null || token.isEmpty()) {
            token = request.getHeader("accessToken");
        }
        if (token == null || token.isEmpty()) {
            token = request.getParameter("access_token");
        }
        if (token == null || token.trim().isEmpty()) {
            return new ApiCommonResult<AuthResult>().fail("no access token", "905");
        }
        Map<String, String> session = SessionDAOFactory.getSessionDAO(token).getAttributesAsMap(
                "accountId", "userId", "api3rdAppNum", "api3rdAppId", "authType");
        if (session.get("accountId") == null) {
            ApiCommonResult<AuthResult> result = new ApiCommonResult<AuthResult>().fail("access token is invalid or expired", "401");
            write(response, result);
            return result;
        }
        SessionManager.touchSession(token);
        AuthResult auth = new AuthResult();
        auth.setStatus(true);
        auth.setAccessToken(token);
        auth.setAccountId(session.get("accountId"));
        String userId = session.get("userId");
        auth.setAgentUserId(userId != null && userId.matches("\\d+") ? Long.valueOf(userId) : null);
        auth.setThirdAppNumber(session.get("api3rdAppNum"));
        auth.setThirdId(session.get("api3rdAppId"));
        auth.setAuthType(session.get("authType"));
        return new ApiCommonResult<AuthResult>().success(auth);
    }

    @Override
    public boolean isEnhanceToken(String thirdAppNumber, String accountId) {
        return thirdAppNumber != null
                && "true".equals(SystemPropertyUtils.getProptyByTenant("openapi.enhanceToken." + thirdAppNumber, accountId));
    }

    private static void write(HttpServletResponse response, ApiCommonResult<?> result) {
        try {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(JSON.toJSONString(result));
        } catch (IOException | IllegalStateException e) {
            logger.error("cannot write the 401 answer", e);
        }
    }
}
