package kd.bos.login.thirdauth;

import kd.bos.dc.api.model.Account;

/**
 * 按账号体系（自建、云之家公有云/私有云、MC、LDAP）校验用户名和密码的插件，按类名取得实例。
 */
public interface LoginUserAuth {

    /**
     * 校验账号密码；成功时结果带出用于查找系统用户的类型和值。
     */
    UserAuthResult userAuthrize(UserAccount user, Account dataCenter);
}
