/*
 * Runs login-time password checks. isLocked throws when the password strategy reports the account
 * locked. verifyPSWStrategy returns a localized change-password message, or an empty string when
 * no check fails. The default password is resolved from a per-account value, then a tenant
 * property, then the platform default.
 */
package kd.bos.login.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.util.PasswordEncryptUtil;

public class PswStrategyUtils {

    public static final String SUCCESS = "success";

    public static Map<String, Object> isLocked(Account currentCenter, String userId) throws KDException {
        //查询密码策略
        Map<String, Object> passwordStrategy = PswStrategyService.getPasswordStrategyByUserId(currentCenter, Long.valueOf(Long.parseLong(userId)));

        //校验账号是否锁定
        Map<String, Object> lockedMap = PswStrategyService.isLocked(currentCenter, passwordStrategy, Long.parseLong(userId));
        // Expects a Boolean under "isLocked"; a missing value fails on unboxing. On a lock, the
        // service's "message" becomes the exception argument; otherwise the map is returned.
        boolean isLocked = (Boolean) lockedMap.get("isLocked");

        if (isLocked) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{lockedMap.get("message")});
        }
        return lockedMap;
    }

    /**
     * 验证密码策略
     * @param currentCenter
     * @param userId
     * @param password
     * @return
     */
    public static String verifyPSWStrategy(Account currentCenter, Long userId, String password) {
        String msg = "";

        // Checks run in a fixed order and the first hit wins: default password, then strategy
        // compliance, then expiry. So a default password that has also expired gets only the
        // initial-password message.
        if (checkDefaultPwd(currentCenter, password)) {
            msg = String.format(ResManager.loadKDString("为保障账号安全，请完成账号验证并修改初始密码。", "LoginAction_16",
                    "bos-login", new Object[0]));
            return msg;
        }

        Map<String, Object> verifyPSWStrategyResult = PswStrategyService.verifyPSWStrategy(currentCenter, userId, password);

        //校验密码策略
        if (null != verifyPSWStrategyResult && null != verifyPSWStrategyResult.get(SUCCESS) && !(Boolean) verifyPSWStrategyResult.get(SUCCESS)) {
            msg = String.format(ResManager.loadKDString("当前密码不符合最新密码策略，请修改密码后重新登录。", "LoginAction_26",
                    "bos-login", new Object[0]));
            return msg;
        }

        //校验密码有效期
        Boolean passExpired = PswStrategyService.isPassExpired(currentCenter, userId);
        if (passExpired) {
            msg = String.format(ResManager.loadKDString("密码已过期，请修改密码。", "LoginAction_14", "bos-login",
                    new Object[0]));
        }

        return msg;
    }

    public static String getUserDefaultPsw(String tenantId) {
        // Needs a current RequestContext. The per-account value, keyed by account id plus
        // "login_default_pwd", wins over the tenantId argument, which is used only for the system
        // property.
        String defaultPwd = DefaultPwdUtils.getDefaultPwd(RequestContext.get().getAccountId() + "login_default_pwd");
        if (StringUtils.isNotEmpty(defaultPwd)) {
            return defaultPwd;
        }

        String defaultPsw = SystemPropertyUtils.getProptyByTenant("login_default_pwd", tenantId);
        if (StringUtils.isNotEmpty(defaultPsw)) {
            // The tenant property is stored encoded and is decoded here. Without it, the platform
            // default_pwd is used.
            defaultPsw = Encrypters.decode(defaultPsw);
        } else {
            defaultPsw = DefaultParameterService.getDefaultValueByKey("default_pwd");
        }

        return defaultPsw;
    }

    public static String getEncryptedUserDefaultPsw(String tenantId) {
        String defaultPsw = getUserDefaultPsw(tenantId);
        String encryptDefPsw = PasswordEncryptUtil.getEncryptePasswordWithSalt(defaultPsw);
        return encryptDefPsw;
    }

    private static boolean checkDefaultPwd(Account currentCenter, String password) {
        String defaultPwd = DefaultParameterService.getDefaultValueByKey("default_pwd");
        boolean isPlatformDefault = StringUtils.isNotEmpty(defaultPwd) && defaultPwd.equals(password);
        // Both defaults are matched, because getUserDefaultPsw may return a per-account or tenant
        // value that differs from default_pwd. An empty default never matches.
        String mcDefaultPwd = getUserDefaultPsw(currentCenter.getTenantId());
        boolean isTenantDefault = StringUtils.isNotEmpty(mcDefaultPwd) && mcDefaultPwd.equals(password);

        return isPlatformDefault || isTenantDefault;
    }

}
