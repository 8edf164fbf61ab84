// Stand-in for the host platform: calls a method of a named service of an app (kd.bos.service.lookup.ServiceLookup).
package kd.bos.servicehelper;

import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

public class DispatchServiceHelper {

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        DispatchService service = ServiceLookup.lookup(DispatchService.class, ServiceLookup.getServiceAppId(appId));
        return service.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, args);
    }
}
