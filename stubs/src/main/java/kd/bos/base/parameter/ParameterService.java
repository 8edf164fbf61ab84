// Stand-in for the host platform: platform-wide switches kept as public parameters.
package kd.bos.base.parameter;

import kd.bos.servicehelper.parameter.HostParameters;

public class ParameterService {

    /** Public parameter enable_new_portal ("true" or "1" switches the new portal on). */
    public static boolean enableNewPortal() {
        Object value = HostParameters.publicParameter("enable_new_portal");
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }
}
