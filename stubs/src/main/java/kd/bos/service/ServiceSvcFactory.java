// Stand-in for the host platform: service lookup by interface, the same as ServiceFactory.
package kd.bos.service;

public class ServiceSvcFactory {

    public static Object getService(Class<?> type) {
        return ServiceFactory.getService(type);
    }
}
