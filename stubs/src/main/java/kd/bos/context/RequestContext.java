// Stand-in for the host platform: who is calling (tenant, account, user, language), kept per thread.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    String tenantId;
    String accountId;
    String userId;
    String userName;
    String userOpenId;
    String globalSessionId;
    long orgId;
    Lang lang;

    /** The context of this thread, or null when none was created. */
    public static RequestContext get() {
        return current.get();
    }

    /** Binds a context to this thread (null unbinds); the host does so when it hands work to another thread. */
    public static void set(RequestContext rc) {
        if (rc == null) {
            current.remove();
        } else {
            current.set(rc);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserOpenId() {
        return userOpenId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }
}
