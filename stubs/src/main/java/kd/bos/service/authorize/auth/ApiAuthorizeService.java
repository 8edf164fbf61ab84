// Stand-in for the host platform: checks the access token of /kapi requests (implementation ApiAuthorizeServiceImpl, found by ServiceLoader).
package kd.bos.service.authorize.auth;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletResponse;

import kd.bos.service.authorize.http.KDSignHttpServletRequestWrapper;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;

public interface ApiAuthorizeService {

    ApiCommonResult<AuthResult> auth(KDSignHttpServletRequestWrapper request, HttpServletResponse response, FilterChain chain);

    boolean isEnhanceToken(String thirdAppNumber, String accountId);
}
