// Stand-in for the host platform: creates a bean from its class name.
package kd.bos.util;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class BeanUtils {

    public static Object getBean(String className) {
        try {
            return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDException(e, BosErrorCode.cannotLoadBeanClass, className);
        }
    }
}
