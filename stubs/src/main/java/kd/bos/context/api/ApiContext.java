// Stand-in for the host platform: the third-party app an open-API call came from, kept per thread.
package kd.bos.context.api;

public class ApiContext {

    private static final ThreadLocal<ApiContext> current = new ThreadLocal<>();

    private Object appId;
    private String appNum;

    public static ApiContext create() {
        return new ApiContext();
    }

    public static ApiContext get() {
        return current.get();
    }

    public static void set(ApiContext context) {
        current.set(context);
    }

    public Object getAppId() {
        return appId;
    }

    public void setAppId(Object appId) {
        this.appId = appId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }
}
