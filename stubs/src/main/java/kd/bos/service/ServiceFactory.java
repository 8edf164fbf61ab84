// Stand-in for the host platform: finds the implementation of a service by its name or interface.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The one place that maps service names (the interface's simple name) to classes: the module's own implementations
 * and the host's. An interface not listed is looked up through java.util.ServiceLoader. Instances are shared.
 */
public class ServiceFactory {

    private static final Map<String, String> implementations = new HashMap<>();
    private static final Map<String, Object> instances = new ConcurrentHashMap<>();

    static {
        implementations.put("ILoginUserService", "kd.bos.login.service.impl.LoginUserServiceImpl");
        implementations.put("FormService", "kd.bos.service.FormService");
        implementations.put("IMessageService", "kd.bos.message.api.OutboxMessageService");
        implementations.put("SystemParamService", "kd.bos.mservice.sysparam.SystemParamServiceImpl");
        implementations.put("IParameterReaderService", "kd.bos.param.service.ParameterReaderServiceImpl");
        implementations.put("DataMutexService", "kd.bos.service.DataMutexService");
        implementations.put("IExtLoginConfigService", "kd.bos.service.ExtLoginConfigService");
    }

    public static Object getService(String serviceName) {
        return instances.computeIfAbsent(serviceName, name -> {
            String className = implementations.get(name);
            if (className == null) {
                throw new KDException(BosErrorCode.configNotFound, "no implementation of service " + name);
            }
            try {
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException(e, BosErrorCode.cannotLoadBeanClass, className);
            }
        });
    }

    public static <T> T getService(Class<T> type) {
        String name = type.getSimpleName();
        if (implementations.containsKey(name)) {
            return type.cast(getService(name));
        }
        Object service = instances.computeIfAbsent(type.getName(), key -> ServiceLoader.load(type).findFirst()
                .orElseThrow(() -> new KDException(BosErrorCode.configNotFound, "no implementation of service " + key)));
        return type.cast(service);
    }
}
