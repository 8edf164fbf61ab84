// Stand-in for the host platform: a third-party app's trusted SSO addresses, from setting openapi.ssoip.<appNumber>.
package kd.bos.openapi.base.security.api.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.security.auth.OpenApiAuthService;
import kd.bos.openapi.security.model.SsoIpInfoDto;
import kd.bos.session.SystemPropertyUtils;

public class OpenApiAuthServiceImpl implements OpenApiAuthService {

    /** The comma list of setting openapi.ssoip.&lt;appNumber&gt; (e.g. "127.0.0.1:9000,localhost:9000"); none when unset. */
    @Override
    public List<SsoIpInfoDto> findSsoIpInfoByThirdAppNum(String thirdAppNumber) {
        List<SsoIpInfoDto> list = new ArrayList<>();
        String value = SystemPropertyUtils.getProptyByTenant("openapi.ssoip." + thirdAppNumber, null);
        if (value != null) {
            for (String address : value.split(",")) {
                if (!address.trim().isEmpty()) {
                    list.add(new SsoIpInfoDto(address.trim()));
                }
            }
        }
        return list;
    }
}
