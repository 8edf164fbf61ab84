/*
 * Forwards the two app-login extension calls to the remote IExtLoginConfigService of the bos app
 * through DispatchServiceHelper. A KDException is logged and replaced by a fallback value so that
 * login can continue.
 */
package kd.bos.login.service.apps.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.apps.ThirdAppsServiceExt;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 调用二开扩展接口
 */
public class ThirdAppsServiceExtImpl implements ThirdAppsServiceExt {
    private static Log logger = LogFactory.getLog(ThirdAppsServiceExtImpl.class);

    /**
     * 应用免登扩展接口
     * <p>应用扩展插件返回数据处理</p>
     *
     * @param userId    用户Id
     * @param appType   应用类型
     * @param entryRole 入口角色
     * @return 扩展处理返回结果
     */
    @Override
    public Map<String, Object> afterLoginApps(Long userId, String appType, String entryRole) {
        // This map is the fallback returned when the remote call throws a KDException. A null
        // reply from the service is returned as null, not as this map.
        Map<String, Object> map = new HashMap<>(8);
        try {
            map = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("bos"
                    , "IExtLoginConfigService", "afterLoginApps"
                    , new Object[] { userId, appType, entryRole });
        } catch (KDException e) {
            logger.error("afterLoginApps error", e);
        }
        return map;
    }

    /**
     * 扩展插件判断
     *
     * @return true是扩展插件，false不是扩展插件
     */
    @Override
    public boolean hasLoginThirdAppPlugin() {
        try {
            // Only a KDException is caught and mapped to false. Any other exception, from the call
            // itself or from unboxing the reply, reaches the caller.
            return (boolean) DispatchServiceHelper.invokeBOSService("bos", "IExtLoginConfigService", "hasLoginThirdAppPlugin",
                    new Object[0]);
         } catch (KDException e) {
             logger.error("hasLoginThirdAppPlugin error", e);
         }
        return false;
    }
}
