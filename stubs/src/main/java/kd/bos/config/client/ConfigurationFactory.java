// Stand-in for the host platform: the host configuration; reinit reads the host settings again.
package kd.bos.config.client;

import kd.bos.launcher.HostSettings;

public class ConfigurationFactory {

    public static void reinit() {
        HostSettings.reload();
    }
}
