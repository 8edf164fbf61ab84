// Stand-in for the host platform: app and custom system parameters, read from the embedded H2 database.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return HostParameters.appParameters(param.getAppId(), param.getOrgId());
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        return HostParameters.customParameters(param.getSearchKeySet());
    }
}
