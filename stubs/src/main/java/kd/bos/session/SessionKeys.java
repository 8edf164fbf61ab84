// Stand-in for the host platform: whether a tenant keeps one session per account (setting account.session=true).
package kd.bos.session;

public class SessionKeys {

    public static boolean isAccountSession(String tenantId) {
        return "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("account.session", tenantId));
    }
}
