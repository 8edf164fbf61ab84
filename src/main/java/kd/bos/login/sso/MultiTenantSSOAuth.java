/*
 * Runs single sign-on against an external identity server in two legs. callTrdSSOLogin sends the
 * browser to the server's login page with a return URL that carries app_client_id, thirdAccountId
 * and response_code=code. When the browser comes back, getTrdSSOAuth uses those request parameters
 * to find the SSO configuration again. It then fetches an access token with the app credentials
 * and exchanges the returned code for user data. handleUserAuthResult picks which user field
 * identifies the local user, and success is set only when that field holds a non-blank value.
 */
package kd.bos.login.sso;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.filter.LoginManage;
import kd.bos.login.model.SSOAuthConfig;
import kd.bos.login.service.ThirdAppService;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.url.UrlService;
import kd.bos.util.DisCardUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

public class MultiTenantSSOAuth implements ThirdSSOAuthHandler {
   private static final Log logger = LogFactory.getLog(MultiTenantSSOAuth.class);

   @Override
   public void callTrdSSOLogin(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String backUrl) {
      try {
         SSOAuthConfig ssoAuthConfig = ThirdAppService.getThirdSSOAuthConfig(null, null, "1");
         StringBuilder url;
         if (ssoAuthConfig != null && StringUtils.isNotBlank(ssoAuthConfig.getUrl())) {
            url = new StringBuilder();
            // For query "a=1", the return URL is
            // "<domain>/index.html?a=1&app_client_id=X&thirdAccountId=Y&response_code=code". The
            // whole URL is then encoded as the redirect parameter of the server's /login.html.
            url.append(UrlService.getDomainContextUrl()).append("/index.html?");
            if (StringUtils.isNotBlank(servletRequest.getQueryString())) {
               url.append(servletRequest.getQueryString());
            }

            url.append("&app_client_id=").append(ssoAuthConfig.getAppId()).append("&thirdAccountId=").append(ssoAuthConfig.getAccountId()).append("&response_code=code");
            servletResponse.sendRedirect(ssoAuthConfig.getUrl() + "/login.html?redirect=" + URLEncoder.encode(url.toString(), "UTF-8"));
         } else {
            LoginManage loginManage = new LoginManage();
            loginManage.redirectToStandardLogin(servletRequest, servletResponse);
         }
      } catch (IOException e) {
         DisCardUtil.discard();
      }

   }

   @Override
   public UserAuthResult getTrdSSOAuth(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
      UserAuthResult userAuthResult = new UserAuthResult();
      userAuthResult.setSucess(false);
      SSOAuthConfig ssoAuthConfig = ThirdAppService.getThirdSSOAuthConfig(servletRequest.getParameter("app_client_id"), servletRequest.getParameter("thirdAccountId"), null);

      try {
         Map<String, String> headerParam = new HashMap(8);
         Map<String, Object> body = new HashMap(8);
         body.put("user", ssoAuthConfig.getThirdUser());
         body.put("usertype", "UserName");
         String appId = ssoAuthConfig.getAppId();
         body.put("appId", appId);
         String thirdAccountId = ssoAuthConfig.getAccountId();
         body.put("accountId", thirdAccountId);
         String appSecuret = ssoAuthConfig.getAppSecret();
         // Stored secrets may be encrypted; they are decoded before being sent in the login body.
         if (Encrypters.isEncrypted(appSecuret)) {
            appSecuret = Encrypters.decode(appSecuret);
         }

         body.put("appSecuret", appSecuret);
         String token = "";
         // The two numbers are the timeouts passed to HttpClientUtils.
         String resp = HttpClientUtils.postAppJson(ssoAuthConfig.getUrl() + "/api/login.do", headerParam, body, 5000, 6000);
         if (StringUtils.isNotEmpty(resp)) {
            Map<String, Object> result = (Map)JSONUtils.cast(resp, HashMap.class, true);
            // If the login response has no data, the token stays "" and the user-info request is
            // still sent with an empty access_token.
            if (result.get("data") != null) {
               Map<String, Object> tokenData = (Map)result.get("data");
               token = tokenData.get("access_token").toString();
            }
         }

         String code = servletRequest.getParameter("code");
         // the code comes from the request, so it is encoded before going into the query string
         String encodedCode = code == null ? null : URLEncoder.encode(code, "UTF-8");
         String url = ssoAuthConfig.getUrl() + "/kapi/v2/secm/authen/getUserInfo?code=" + encodedCode + "&access_token=" + token + "&accountId=" + thirdAccountId;
         resp = HttpClientUtils.get(url);
         if (!StringUtils.isNotEmpty(resp)) {
            return userAuthResult;
         } else {
            Map<String, Object> result = (Map)JSONUtils.cast(resp, HashMap.class, true);
            if (result.get("data") != null) {
               Map<String, Object> data = (Map)result.get("data");
               userAuthResult = this.handleUserAuthResult(userAuthResult, data, ssoAuthConfig);
               // Success requires a user whose string form is not blank; null or whitespace-only
               // values leave it false.
               if (userAuthResult.getUser() != null && !StringUtils.isBlank(userAuthResult.getUser().toString())) {
                  userAuthResult.setSucess(true);
               } else {
                  userAuthResult.setSucess(false);
               }

               return userAuthResult;
            } else {
               return userAuthResult;
            }
         }
      } catch (Exception e) {
         logger.error(e);
         return userAuthResult;
      }
   }

   /**
    * userFlag "0", "1", "2" and "3" map to the userName, mobile, email and workNumber fields with
    * the matching UserProperType. A blank or unknown flag sets no user, so the caller reports
    * failure.
    */
   private UserAuthResult handleUserAuthResult(UserAuthResult userAuthResult, Map<String, Object> data, SSOAuthConfig ssoAuthConfig) {
      if (StringUtils.isBlank(ssoAuthConfig.getUserFlag())) {
         return userAuthResult;
      } else {
         switch(ssoAuthConfig.getUserFlag()) {
         case "0":
            userAuthResult.setUserType(UserProperType.UserName);
            userAuthResult.setUser(data.get("userName"));
            break;
         case "1":
            userAuthResult.setUserType(UserProperType.Mobile);
            userAuthResult.setUser(data.get("mobile"));
            break;
         case "2":
            userAuthResult.setUserType(UserProperType.Email);
            userAuthResult.setUser(data.get("email"));
            break;
         case "3":
            userAuthResult.setUserType(UserProperType.WorkerNumber);
            userAuthResult.setUser(data.get("workNumber"));
            break;
         default:
            break;
         }

         return userAuthResult;
      }
   }
}
