// Stand-in for the host platform: the open-API platform's app settings service.
package kd.bos.openapi.security.auth;

import java.util.List;

import kd.bos.openapi.security.model.SsoIpInfoDto;

public interface OpenApiAuthService {

    List<SsoIpInfoDto> findSsoIpInfoByThirdAppNum(String thirdAppNumber);
}
