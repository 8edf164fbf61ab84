// Stand-in for the host platform: the open-API platform's authentication service (implementation ApiAuthServiceImpl, found by ServiceLoader).
package kd.bos.service.authorize;

import java.util.Map;

import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.JwtInfo;

public interface ApiAuthService {

    AuthResult auth(AuthInfo authInfo);

    ApiCommonResult checkIP(ApiIpInfo ipInfo);

    String generateJWTToken(JwtInfo<Map> jwtInfo);
}
