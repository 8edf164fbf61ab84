// Stand-in for the host platform: facts about this running instance (cluster name from setting clusterName, else "local").
package kd.bos.instance;

import kd.bos.session.SystemPropertyUtils;

public class Instance {

    public static String getClusterName() {
        String name = SystemPropertyUtils.getProptyByTenant("clusterName", null);
        return name == null ? "local" : name;
    }
}
