/*
 * After a login, links a third-party user id to the logged-in user. The code comes from the
 * request or, failing that, from the redirect parameter, and must match the browser's code cookie.
 * The id cached under that code is then saved as a mapping for the session user and removed from
 * the cache. Any exception is logged and swallowed, so login is never interrupted.
 */
package kd.bos.login.thirdauth.app.tencent;

import javax.servlet.http.HttpServletRequest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.after.LoginAfterBase;
import kd.bos.login.service.ThirdAppService;
import kd.bos.login.utils.StringUtils;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;

public class WxqyhLoginAfter extends LoginAfterBase {
    private static Log logger = LogFactory
            .getLog(WxqyhLoginAfter.class);
    /** 带来第三方code的浏览器的cookie（ThirdAppsServiceImpl.toSendLogin 写入），只绑定这个浏览器带来的code */
    public static final String CODE_COOKIE = "kdThirdAppCode";

    @Override
    public void handling(HttpServletRequest request, SessionInfo sessionInfo) {
        try {
            String redirect = request.getParameter("redirect");
            request.getParameter("apptype");
            String thirdPartyMode = request.getParameter("wxqyhMode");
            String code = request.getParameter("code");
            String entryRole = request.getParameter("entryRole");
            // With no code parameter, both code and entryRole are read from the redirect; the
            // method returns if redirect lacks either one.
            if (StringUtils.isEmpty(code)) {
                // 请求中没有code时，从redirect中取code和entryRole
                if(StringUtils.isEmpty(redirect)){
                  return;
                }
            if (!redirect.contains("code=")) {
              return;
                }
                code = getParam(redirect,"code=");
                if (!redirect.contains("entryRole=")) {
                    return;
                }
                entryRole = getParam(redirect,"entryRole=");
                logger.info(entryRole);
            }
           logger.info(code+sessionInfo.getUserId()+sessionInfo.getAccountId());

            // The code must equal the cookie value, so only the browser that brought the code can
            // bind it.
            if (StringUtils.isNotEmpty(code) && code.equals(SessionManager.getCookieDataByName(request, CODE_COOKIE))) {
                // 用code取认证时缓存的第三方用户ID，有则保存绑定关系
                String openId = CacheLoginData.getAttribute("kingdee_sky", code);
                if (StringUtils.isNotEmpty(openId)){
                    // A wxqyhMode marker, or a kingdee_sky redirect with entryRole "1", selects
                    // the three-argument save; otherwise the four-argument save runs with false
                    // and user type 3 when the lookup returns null.
                    if ((StringUtils.isNotEmpty(redirect) && redirect.contains("wxqyhMode"))||StringUtils.isNotEmpty(thirdPartyMode)||(StringUtils.isNotEmpty(redirect) && redirect.contains("kingdee_sky") && "1".equals(entryRole) )) {
                        ThirdAppService.saveImappingData(sessionInfo.getUserId(), openId, ThirdAppService
                                .getThirdAppUserType(entryRole));
                    } else {
                        ThirdAppService.saveImappingData(sessionInfo.getUserId(), openId, ThirdAppService
                                .getThirdAppUserType(entryRole)!=null?ThirdAppService.getThirdAppUserType(entryRole):3L, false);
                    }
                    // Removing the entry after saving lets each code bind only once.
                    CacheLoginData.remove("kingdee_sky", code);
                }

            }
        } catch (Exception e) {
            logger.info("kd.bos.login.thirdauth.app.tencent.WxqyhLoginAfter.handling", e);
        }
    }

    /**
     * Uses the first occurrence of key; for "x?code=ab&entryRole=1" and "code=", the text is cut
     * to "code=ab" and "ab" is returned, and with no following "&" the rest of the string is kept.
     */
    private  String getParam(String redirect,String key){
        String param = null;

        param=redirect.substring(redirect.indexOf(key));
        if (param.indexOf("&")>=1){
            param=param.substring(0,param.indexOf("&"));
        }
        param=param.substring(param.indexOf("=")+1);
        return param;
    }
}
