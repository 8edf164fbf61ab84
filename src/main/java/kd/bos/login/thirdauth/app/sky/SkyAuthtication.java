/*
 * Handles sky app logins in two steps. isNeedHandle selects requests whose apptype is
 * "kingdee_sky" and whose entryRole is non-empty, and appAuthtication then acts only when a code
 * parameter is present. It takes the corp id from corpid or else eid, loads the stored third-app
 * config for that corp and entry role, and gets an access token. It then exchanges the code for a
 * mapped user id and fills a successful AppAuthResult. Any missing step returns the failed result,
 * in some cases with an error message.
 */
package kd.bos.login.thirdauth.app.sky;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.ThirdAuthApp;
import kd.bos.login.service.ThirdAppService;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.StringUtils;

public class SkyAuthtication extends ThirdAppAuthtication {
    private static Log logger=LogFactory.getLog(SkyAuthtication.class);
    @Override
    public boolean isNeedHandle(HttpServletRequest request, Account currentCenter){
        String appType = request.getParameter("apptype");
        String entryRole = request.getParameter("entryRole");
        boolean isNeedHandle = false;
        if ("kingdee_sky".equals(appType) && StringUtils.isNotEmpty(entryRole)) {
            isNeedHandle = true;
        }
        return isNeedHandle;
    }


    @Override
    public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {
        // Without a code the caller gets this failed result with no error message set.
        AppAuthResult result = new AppAuthResult();
        result.setSucceed(false);
        String code = request.getParameter("code");
        if (StringUtils.isNotEmpty(code)) {
            result = getAuthResult(request, currentCenter);
        }
        return result;
    }

    private AppAuthResult getAuthResult(HttpServletRequest request, Account currentCenter){
        AppAuthResult result = new AppAuthResult();
        result.setSucceed(false);
        String corpId = request.getParameter("corpid");
        if (StringUtils.isEmpty(corpId)){
            // eid is the fallback for corpid; only when both are empty does the login fail here.
            corpId = request.getParameter("eid");
            if (StringUtils.isEmpty(corpId)) {
                result.setErrorMessage("login: corpId is null !");
                return result;
            }
        }
        String corpSecret = null;
        String entryRole = request.getParameter("entryRole");
        // The config lookup is keyed by corp id plus the user type derived from entryRole; only
        // the first returned row is used.
        DynamicObject[] data = ThirdAppService.getThirdappsConfigByCorpid(corpId, ThirdAppService.getThirdAppUserType(entryRole));
        ThirdAuthApp thirdAuthAppInfo = new ThirdAuthApp();
        // When no row matches, thirdAuthAppInfo stays a freshly constructed ThirdAuthApp with no
        // entry role set, and the token request is still attempted with it.
        if (null != data && data.length > 0){
            corpSecret = String.valueOf((Object) data[0].get("corpsecret"));
            if (StringUtils.isEmpty(corpSecret)) {
                result.setErrorMessage("login: corpsecret is null !");
                return result;
            }
            thirdAuthAppInfo = wrapData(data[0]);
            // wrapData does not set the entry role, so it is added here; the token request sends
            // it, and getSkyUserInfo uses it for the user mapping lookup.
            thirdAuthAppInfo.setEntryRole(entryRole);
        }
        String accessToken = SkyUtils.getSkyAccessToken(currentCenter, thirdAuthAppInfo);
        if(StringUtils.isEmpty(accessToken)){
            result.setErrorMessage("access_token is null !");
            return result;
        }
        String code = request.getParameter("code");
        String lightAppId = request.getParameter("lightAppId");
        String userId = SkyUtils.getSkyUserInfo(currentCenter, accessToken, code, thirdAuthAppInfo);
        // An empty user id leaves the result unsucceeded and without an error message.
        if(StringUtils.isNotEmpty(userId)){
            String type = ThirdAppService.getThirdAppTypeByEntryRole(ThirdAppService.getThirdAppUserType(entryRole));
            result.setSucceed(true);
            result.setUserType(UserType.USER_ID);
            result.setUserFlag(userId);
            result.setAppType(type);
            result.setThirdAppTypeID(String.valueOf(ThirdAppService.getThirdAppUserType(entryRole)));
            result.setLightAppId(lightAppId);
        }
        return result;
    }

    /**
     * Copies corp id and secret from the config row and sets the erp role from the licensed
     * products through SkyUtils.getSystemEnv.
     */
    private  ThirdAuthApp wrapData(DynamicObject data) {
        ThirdAuthApp thirdAuthAppInfo = new ThirdAuthApp();
        thirdAuthAppInfo.setCorpId(String.valueOf((Object) data.get("corpid")));
        thirdAuthAppInfo.setSecret(String.valueOf((Object) data.get("corpsecret")));
        thirdAuthAppInfo.setErpRole(SkyUtils.getSystemEnv());
        return thirdAuthAppInfo;
    }
}
