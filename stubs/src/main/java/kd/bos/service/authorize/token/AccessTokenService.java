// Stand-in for the host platform: the open-API token service that the module implements (AccessTokenServiceImpl).
package kd.bos.service.authorize.token;

import kd.bos.service.authorize.model.AccessTokenInfo;
import kd.bos.service.authorize.model.AccessTokenRequest;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.OAuth2Authentication;

public interface AccessTokenService {

    ApiCommonResult<AccessTokenInfo> generateAccessToken(AccessTokenRequest tokenRequest);

    ApiCommonResult<AccessTokenInfo> refreshAccessToken(OAuth2Authentication authentication);

    ApiCommonResult<String> withdrawAccessToken(OAuth2Authentication authentication);

    ApiCommonResult<AccessTokenInfo> verifyAccessToken(OAuth2Authentication authentication);

    ApiCommonResult<String> getAccountIdByToken(OAuth2Authentication authentication);
}
