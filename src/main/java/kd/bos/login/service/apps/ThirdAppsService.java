package kd.bos.login.service.apps;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 第三方集成
 */
public interface ThirdAppsService {

    /**
     * 是否需要执行应用免登，是返回true，否返回false
     *
     * @param httpServletRequest 根据请求头的header和body等信息做判断
     * @return true表示是应用请求
     * false表示是工作台请求
     */
    boolean isNeedThirdAppHandle(HttpServletRequest httpServletRequest);

    /**
     * 应用免登验证
     * @param servletRequest 请求体
     * @param userId 用户Id
     * @return 验证和扩展的返回结果
     */
    Map<String, Object> checkExtPlugin(HttpServletRequest servletRequest, Long userId);

    /**
     * 执行应用登录，获取凭证
     * @param httpServletRequest
     * @return userId
     */
    String getThirdAppUserId(HttpServletRequest httpServletRequest);


    /**
     * 第三方应用登录
     * @param httpServletRequest
     * @param httpServletResponse
     * @return
     */
    String thirdAppLogin(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse);

    /**
     *
     * @param httpServletRequest http请求
     * @param httpServletResponse http返回
     * @param thirdAppUserId   获取到的第三方应用用户id
     * @return 登录返回session
     */
    @Deprecated
    String getThirdSessionId(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String thirdAppUserId);

    /**
     *
     * @param httpServletRequest http请求
     * @param httpServletResponse http返回
     * @param thirdAppUser   获取到的第三方应用用户信息，需是查询到的ERP用户信息
     * @return 登录返回session
     */
    default String getThirdSessionId(HttpServletRequest httpServletRequest,
        HttpServletResponse httpServletResponse, Map<String, String> thirdAppUser) {
        // The default returns null, so an implementation that does not override this overload
        // yields no session for a looked-up user.
        return null;
    }

    /**
     * 执行应用登录，获取第三方应用的信息
     * @param httpServletRequest htt请求
     * @return 用户信息，包括用户名，应用类型编码，应用类型ID，应用ID
     */
    default Map<String, String> getThirdAppUserInfo (HttpServletRequest httpServletRequest) {
        // The default is an empty map, not null; callers that only test for null will treat it as
        // a found user with no fields.
        return Collections.emptyMap();
    }

    /**
     * 用户未登录，前往第三方应用登录页面
     * @param httpServletRequest http请求
     * @param httpServletResponse http返回
     */
    void toSendLogin(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse);
}
