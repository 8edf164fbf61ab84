// Stand-in for the host platform: the root org that system parameters are kept for (setting host.param.rootorgid).
package kd.bos.param;

import kd.bos.launcher.HostSettings;

public class ParameterOrgUtils {

    public static long getParamRootOrgId() {
        HostSettings.load();
        return Long.getLong("host.param.rootorgid", 100000L);
    }
}
