package kd.bos.login.service;

import kd.bos.dc.api.model.Account;
import kd.bos.login.service.dto.AppType;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.login.service.dto.LoginUserDTO;

/**
 * 登录用户微服务（按名称 "ILoginUserService" 调用），实现为 LoginUserServiceImpl。
 */
public interface ILoginUserService {

    /**
     * 重置用户密码（同时解锁、清零错误次数），用户不存在返回 false
     */
    boolean resetUserPassword(LoginUserDTO loginUserDTO);

    /**
     * 激活用户并写入云通行证 uid，用户不存在返回 false
     */
    boolean activeUser(Account currentCenter, LoginUserDTO loginUserDTO);

    /**
     * 会话登录时记录的应用类型
     */
    AppType getAppTypeFromSession(String sessionId);

    /**
     * 生成带一次性访客授权码（kd_auth_code）的地址
     */
    String buildSecureGuestUrl(BuildSecureUrlParam params);
}
