// Stand-in for the host platform: the cloud platform's base URL, from setting cloud.url (points at a stand-in on this machine).
package kd.bos.license;

import kd.bos.session.SystemPropertyUtils;

public class NextCloud {

    public static String CLOUD_URL = cloudUrl();

    private static String cloudUrl() {
        String url = SystemPropertyUtils.getProptyByTenant("cloud.url", null);
        return url == null ? "" : url;
    }
}
