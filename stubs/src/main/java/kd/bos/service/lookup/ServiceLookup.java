// Stand-in for the host platform: routes an app's service calls to the node serving it (this JVM).
package kd.bos.service.lookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.DispatchService;

/**
 * App ids registered as system apps are served by the "bos" app; every app runs in this JVM, where the dispatcher
 * takes the service from the named factory class (getService(String)) and calls the method that fits the arguments.
 */
public class ServiceLookup {

    private static final Set<String> systemAppIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final DispatchService local = ServiceLookup::invokeLocal;

    public static void addSystemAppId(String... appIds) {
        Collections.addAll(systemAppIds, appIds);
    }

    public static String getServiceAppId(String appId) {
        return appId != null && systemAppIds.contains(appId) ? "bos" : appId;
    }

    /**
     * In this stub both arguments are ignored and every call gets the same dispatcher, which runs
     * the service in this JVM, rather than one for the node that serves the app.
     */
    public static DispatchService lookup(Class<DispatchService> type, String appId) {
        return local;
    }

    private static Object invokeLocal(String factoryName, String serviceName, String methodName, Object... args) {
        Object[] params = args == null ? new Object[0] : args;
        Object service;
        try {
            service = Class.forName(factoryName).getMethod("getService", String.class).invoke(null, serviceName);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.cannotLoadBeanClass, factoryName);
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && fits(m.getParameterTypes(), params)) {
                try {
                    return m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw unwrap(e);
                } catch (IllegalAccessException e) {
                    throw new KDException(e, BosErrorCode.cannotLoadBeanClass, serviceName + "." + methodName);
                }
            }
        }
        throw new KDException(BosErrorCode.configNotFound, "service " + serviceName + " has no method " + methodName
                + " for " + params.length + " arguments");
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = ClassUtils.primitiveToWrapper(types[i]);
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static RuntimeException unwrap(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        return new KDException(cause, BosErrorCode.configNotFound, String.valueOf(cause));
    }
}
