// Stand-in for the host platform: the application an operation runs in, kept per thread.
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> current = new ThreadLocal<>();

    private String appId;

    public static void set(OperationContext oc) {
        current.set(oc);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
