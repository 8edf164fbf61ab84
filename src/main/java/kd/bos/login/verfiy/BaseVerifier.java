package kd.bos.login.verfiy;

import java.util.Map;

import kd.bos.dc.api.model.Account;

/**
 * 轻应用登录的自定义校验器（扩展点）。实现类写在系统属性 login_verfiers 中（逗号分隔的类名），
 * 需有公开的无参构造，按列出的顺序执行，遇到第一个不通过的即停止。
 */
public abstract class BaseVerifier {

    /**
     * @param systemParameters 以 {@link VerifyEnum} 为键的用户与应用信息
     * @param requestParams    请求参数
     * @param currentCenter    当前数据中心
     */
    public abstract VerifyResult verify(Map<Object, String> systemParameters, Map<String, String[]> requestParams,
            Account currentCenter) throws Exception;
}
