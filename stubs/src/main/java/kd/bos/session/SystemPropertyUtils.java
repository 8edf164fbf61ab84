// Stand-in for the host platform: a host setting for a tenant: system property "<tenantId>_<key>", else "<key>".
package kd.bos.session;

import kd.bos.launcher.HostSettings;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        HostSettings.load();
        if (tenantId != null && !tenantId.isEmpty()) {
            String value = System.getProperty(tenantId + "_" + key);
            if (value != null) {
                return value;
            }
        }
        return System.getProperty(key);
    }
}
