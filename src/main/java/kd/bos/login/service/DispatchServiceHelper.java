/*
 * Routes calls to remote services through a DispatchService found by ServiceLookup, always passing
 * the ServiceFactory class name as the dispatch target. When the class loads, the static block
 * passes groups of app ids to ServiceLookup.addSystemAppId. getBOSService wraps a service
 * interface in a cached dynamic proxy, and each proxied call goes through invokeBOSServiceByAppId.
 * The form-id variant first asks the "bos" FormService for the form's app id, then dispatches the
 * same way.
 */
package kd.bos.login.service;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.sdk.annotation.SdkInternal;

public class DispatchServiceHelper {

    private static final String KD_BOS_SERVICE_SERVICE_FACTORY = "kd.bos.service.ServiceFactory";
    /**
     * Proxy cache keyed by the lowercased "appId#serviceName#interfaceName"; the shown code only
     * adds entries and never removes them.
     */
    private static Map<String, Object> proxyMap = new ConcurrentHashMap<>();

    static {
		ServiceLookup.addSystemAppId("bos", "bd");
		ServiceLookup.addSystemAppId("pur", "pbd", "quo", "scp", "sou", "srm", "bdm", "mm", "lbd", "im", "bid", "adm",
				"ent");
		ServiceLookup.addSystemAppId("er", "exp", "em", "ir", "tra");
		ServiceLookup.addSystemAppId("ssc", "task");
		ServiceLookup.addSystemAppId("iscb");
		ServiceLookup.addSystemAppId("fibd", "ai", "ap", "bcm", "cas", "iep", "gl", "pa", "fa", "rpt", "cm", "aifs");
		ServiceLookup.addSystemAppId("bcm_calcnode");
		ServiceLookup.addSystemAppId("haos", "hbp", "hbss", "hjms", "hers", "hbom");
		ServiceLookup.addSystemAppId("mdr", "dpa", "dbp", "dbd", "bbc", "mem");
		ServiceLookup.addSystemAppId("tc");
    }

    public static <T> T getBOSService(String appId, String serviceName, Class<T> bizCls) {
        if (serviceName == null) {
            serviceName = bizCls.getSimpleName();
        }
        final String resolvedServiceName = serviceName;
        // Because the key is lowercased, "BD#Svc#a.B" and "bd#svc#a.b" share one proxy.
        String key = (appId + "#" + serviceName + "#" + bizCls.getName()).toLowerCase();

        Object obj = proxyMap.get(key);
        if (obj == null) {
            // The key is checked again under the map's lock, so concurrent first calls for the
            // same key create and store only one proxy.
            synchronized (proxyMap) {
                obj = proxyMap.get(key);
                if (obj == null) {
                    final String targetAppId = appId;
                    obj = Proxy.newProxyInstance(bizCls.getClassLoader(), new Class[] {bizCls},
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                    // Only the method name and arguments are forwarded, so
                                    // overloads with the same name reach the remote side under one
                                    // name.
                                    return invokeBOSServiceByAppId(targetAppId, resolvedServiceName, method.getName(), args);
                                }
                            });
                    proxyMap.put(key, obj);
                }
            }
        }
        return (T) obj;
    }

	/* invoke form service */
    public static Object invokeBOSServiceByFormId(String formId, String serviceName, String methodName,
            Object... paras) {
        // Resolves the form's owning app through the FormService getAppId call before routing.
        String appId = (String) invokeBOSService("FormService", "getAppId", formId);
        DispatchService service = serviceLookup(appId);
        return service.invoke(KD_BOS_SERVICE_SERVICE_FACTORY, serviceName, methodName, paras);
    }

	/* service router, use appId */
	private static DispatchService serviceLookup(String appId) {
		DispatchService service = null;
		// Maps the caller's app id to the service app id before the DispatchService lookup.
		String serviceAppId = ServiceLookup.getServiceAppId(appId);
		service = ServiceLookup.lookup(DispatchService.class, serviceAppId);
		return service;
	}

	/* invoke bos service */
	@SdkInternal
	public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... paras) {
		DispatchService service = serviceLookup(appId);
		return service.invoke(KD_BOS_SERVICE_SERVICE_FACTORY, serviceName, methodName, paras);
	}

	/* invoke bos service, use bos appId */
    public static Object invokeBOSService(String serviceName, String methodName, Object... paras) {
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
        return service.invoke(KD_BOS_SERVICE_SERVICE_FACTORY, serviceName, methodName, paras);
    }

}
