/*
 * Creates a plugin instance from a class name through its accessible no-argument constructor. It
 * prefers the thread's context class loader and falls back to this class's own loader.
 */
package kd.bos.login.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 按类名创建插件实例（登录认证、单点登录、登录后处理等扩展类）
 */
public class BeanUtils {

    private static Log logger = LogFactory.getLog(BeanUtils.class);

    public static Object getBean(String className) {
        // Blank names fail at once with the same error code that load failures use.
        if (StringUtils.isBlank(className)) {
            throw new KDException(BosErrorCode.cannotLoadBeanClass, message(className));
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> clazz = Class.forName(className.trim(), true, loader != null ? loader : BeanUtils.class.getClassLoader());
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            logger.error("load bean class failed: " + className, e);
            throw new KDException(e, BosErrorCode.cannotLoadBeanClass, message(className));
        }
    }

    private static String message(String className) {
        return String.format(ResManager.loadKDString("无法加载插件类：%s。", "BeanUtils_0", "bos-login", new Object[0]), className);
    }
}
