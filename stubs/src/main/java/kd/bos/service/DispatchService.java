// Stand-in for the host platform: calls a method of a named service (remote in the platform, in this JVM here).
package kd.bos.service;

public interface DispatchService {

    Object invoke(String factoryName, String serviceName, String methodName, Object... args);
}
