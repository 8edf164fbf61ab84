package kd.bos.login.service.apps;

import java.util.Map;

/**
 * 应用免登扩展接口
 * <p>
 * 扩展二开插件的，需实现此接口
 * </p>
 */
public interface ThirdAppsServiceExt {

    /**
     * 返回数据处理方法
     * <p>
     * 返回数据处理接口
     * </p>
     *
     * @param userId    用户Id
     * @param appType   应用类型
     * @param entryRole 应用入口角色
     * @return 扩展插件处理返回结果
     */
    Map<String, Object> afterLoginApps(Long userId, String appType, String entryRole);

    /**
     * 是否有登录扩展插件
     * @return true扩展插件，false不是扩展插件
     */
    default boolean hasLoginThirdAppPlugin() {
        // Without an override no extension login page is assumed, so callers fall back to the
        // built-in third-party login page.
        return false;
    }
}
