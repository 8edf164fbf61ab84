/*
 * Authenticates a user against a private-cloud OAuth endpoint by posting the account and password
 * with a signed Authorization header, and treats a returned oauth_token as success. The web host
 * comes from a per-tenant system property and the app secret from a tenant property. The signer is
 * looked up as a bean by class name. Any exception, including a missing host, is rethrown as one
 * KDException with a generic configuration message.
 */
package kd.bos.login.thirdauth.impl;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.LoginUserAuth;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.OAuth2Encrypter;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.UriQuery;

public class YzjPrvCloudAuth implements LoginUserAuth
{

    private static final String BOS_LOGIN="bos-login";

    private Log logger=LogFactory.getLog(YzjPrvCloudAuth.class);

    /**
     * Appended to the tenant id to form the system property key, so tenant "t1" reads "t1.WBHost".
     */
    private static final String YZJ_SYY_WBHOST=".WBHost";

    private static final String YZJ_SYY_WEBLOGIN_API="/snsapi/oauth/access_token";


    @Override
    public UserAuthResult userAuthrize(UserAccount user, Account dataCenter)
    {
        UserAuthResult uar = new UserAuthResult();
        // The result starts failed with the wrong-credentials message, so every early return
        // reports that text.
        uar.setSucess(false);
        uar.setErrDesc(ResManager.loadKDString("云之家账号或密码错误。",
            "YzjPrvCloudAuth_0", BOS_LOGIN, new Object[0]));
        try{
            String webHost = "";
            if (StringUtils.isEmpty(webHost))
            {
                webHost = System.getProperty(dataCenter.getTenantId()+YZJ_SYY_WBHOST);
            }
            if(StringUtils.isEmpty(webHost)){
                // Caught by the handler below, which replaces this message with its generic one.
                throw new KDException(LoginErrorCode.loginBizException,
                    String.format(ResManager.loadKDString("云之家私有云Web登录失败，无Web站点，租户id=%s",
                        "YzjPrvCloudAuth_1", BOS_LOGIN, new Object[0]), dataCenter.getTenantId()));
            }
            String sTokenURL=webHost+YZJ_SYY_WEBLOGIN_API;
            Map<String,Object> mpBody=new HashMap<String,Object>();
            mpBody.put("x_auth_username",user.getAccount());
            mpBody.put("x_auth_password",user.getPassword());
            mpBody.put("x_auth_mode","client_auth");

            String oauth_signature_method=null;
            // OAuth timestamp in whole seconds; the nonce adds a random int, so timestamp 1000
            // plus random -5 gives "995", and it can be negative.
            long oauth_timestamp=System.currentTimeMillis()/1000;
            String oauth_nonce= String.valueOf(oauth_timestamp+new SecureRandom().nextInt());
            float oauth_version=1.0f;
            String sAppID="APP_ID_PLACEHOLDER";


            String sAppSecret = SystemPropertyUtils.getProptyByTenant("yzjPrvCloudAuth_AppSecret", dataCenter.getTenantId());
            
            OAuth2Encrypter oauth2Encrypter=(OAuth2Encrypter)BeanUtils.getBean(
                "kd.bos.login.utils.oauth2.OAuth2EncrypterImpl");

            // The signature covers the URL, the form body and the POST method, so mpBody must stay
            // unchanged between signing and sending.
            String sAuthorization=oauth2Encrypter.generateAuthorizationHeader(sAppID,
                sAppSecret,oauth_signature_method,oauth_timestamp,oauth_nonce,oauth_version,null,
                null,null,sTokenURL,mpBody,"POST");
            Map<String,String> header=new HashMap<String,String>();
            header.put("Authorization",sAuthorization);
            header.put("Content-type","application/x-www-form-urlencoded;charset=UTF-8");

            // An empty response skips the block below and returns the preset failure.
            String sToken=HttpClientUtils.post(sTokenURL,header,mpBody);

            if (!StringUtils.isEmpty(sToken))
            {
                Map<String,String> token=null;
                if (StringUtils.isNotEmpty(sToken))
                    token=UriQuery.toMap(sToken);

                if (token==null||StringUtils.isEmpty(token.get("oauth_token"))){
                    return uar;

                }

                uar.setUserType(UserProperType.Mobile);
                uar.setUser(user.getAccount());
                // The preset error text is cleared only on success.
                uar.setErrDesc("");
                uar.setSucess(true);
            }
            return uar;
        }catch (Exception e){
            throw new KDException(e,LoginErrorCode.loginBizException,ResManager.loadKDString(
                "云之家登录失败，请检查配置。","YzjPrvCloudAuth_2",BOS_LOGIN,new Object[0]));
        }
    }
}
