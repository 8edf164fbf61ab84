/*
 * Reports whether a tenant is a global deployment: login_global_deploy must equal "true"
 * (case-insensitive); an absent value means no.
 */
package kd.bos.login.util;

import kd.bos.login.utils.SystemPropertyUtils;

/**
 * 是否海外（国际版）部署：由租户级系统属性 login_global_deploy=true 打开。
 * 海外部署下找回密码只接受邮箱，也不提供短信登录。
 */
public class GlobalDeployUtils {

    public static final String GLOBAL_DEPLOY_KEY = "login_global_deploy";

    private GlobalDeployUtils() {
    }

    public static boolean isGlobalDeploy(String tenantId) {
        return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant(GLOBAL_DEPLOY_KEY, tenantId));
    }
}
