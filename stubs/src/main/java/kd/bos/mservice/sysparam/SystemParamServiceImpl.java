// Stand-in for the host platform: one public parameter by key from the embedded H2 database.
package kd.bos.mservice.sysparam;

import kd.bos.servicehelper.parameter.HostParameters;

public class SystemParamServiceImpl implements SystemParamService {

    @Override
    public Object loadPublicParameterFromCache(String key) {
        return HostParameters.publicParameter(key);
    }
}
