package kd.bos.login.thirdauth.app;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;

/**
 * 第三方应用免登插件的基类，按类名反射创建（需有公共无参构造）。
 */
public abstract class ThirdAppAuthtication {

    /**
     * 当前请求是否由本插件处理（通常看 apptype 等参数）。
     */
    public abstract boolean isNeedHandle(HttpServletRequest request, Account currentCenter);

    /**
     * 校验第三方传入的凭证；成功时结果带出用户标识类型和值。
     */
    public abstract AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter);
}
