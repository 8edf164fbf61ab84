/*
 * Logs a user in through a cloud passport service in two HTTP steps. It posts account, password
 * and client credentials to auth/user/access_token, then uses the returned access token to GET
 * passport/user/orgs. Host, client id and secret come from JVM system properties. Success needs a
 * token response with errcode 0 and data, and a non-empty org list with errcode 0. The org eids
 * are then cached per uid through CacheLoginData and returned with the uid as the user. Blank or
 * rejected responses return a failed result with a message, while IO and JSON errors are thrown as
 * KDException.
 */
package kd.bos.login.thirdauth.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.model.AccessTokenInfo;
import kd.bos.login.model.UserOrgsInfo;
import kd.bos.login.thirdauth.LoginUserAuth;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.HttpUtils;

public class YzjPubCloudAuth implements LoginUserAuth
{

    private static final String BOS_LOGIN="bos-login";

    private Log logger=LogFactory.getLog(YzjPubCloudAuth.class);


    @Override
    public UserAuthResult userAuthrize(UserAccount user, Account dataCenter)
    {
        UserAuthResult uar = new UserAuthResult();
        uar.setSucess(false);
        String userName=user.getAccount();
        String userPassword=user.getPassword();
        // These properties are read on every call, so a change takes effect at the next login.
        String ytxzHost=System.getProperty("YTXZHost");
        String ytxzClient_ID=System.getProperty("YTXZClient_ID");
        String ytxzClient_Secret=System.getProperty("YTXZClient_Secret");
        String jsonTxzAccessToken=null;
        Map<String,String> mpHeader=new HashMap<String,String>();
        mpHeader.put("Content-Type","application/x-www-form-urlencoded");
        Map<String,Object> mpBody=new HashMap<String,Object>();
        mpBody.put("username",userName);
        mpBody.put("password",userPassword);
        mpBody.put("client_id",ytxzClient_ID);
        mpBody.put("client_secret",ytxzClient_Secret);
        // Example: host H gives H/auth/user/access_token.
        String sURL=new StringBuilder().append(ytxzHost).append("/").append("auth/user/access_token")
            .toString();

        logger.info("开始获取登陆用户的金蝶云通行证AccessToken。");
        try
        {
            jsonTxzAccessToken=HttpClientUtils.post(sURL,mpHeader,mpBody);
        }
        catch (IOException e1)
        {
            logger.error(e1);
            // An IO failure is logged and rethrown with only its message, not the exception as
            // cause.
            throw new KDException(LoginErrorCode.loginBizException,e1.getMessage());
        }
        if (StringUtils.isBlank(jsonTxzAccessToken))
        {
            String sResult=ResManager.loadKDString("获取AccessToken失败。","YzjPubCloudAuth_0",
                BOS_LOGIN,new Object[0]);
            uar.setErrDesc(sResult);
            return uar;
        }
        AccessTokenInfo ati=null;
        try
        {

            ati=JSONUtils.cast(jsonTxzAccessToken,AccessTokenInfo.class,true);

        }
        catch (IOException e)
        {
            logger.error(e);
            throw new KDException(LoginErrorCode.loginBizException,e.getMessage());
        }

        // A response that parses to nothing gives a token-specific message rather than the
        // blank-response one above.
        if (ati==null)
        {
            uar.setErrDesc(ResManager.loadKDString("获取用户云通信证AccessToken失败。",
                "YzjPubCloudAuth_1",BOS_LOGIN,new Object[0]));
            return uar;
        }
        // Both a data block and errcode 0 are required; otherwise the else branch returns the
        // response's description_cn text as the error.
        if (ati.getData()!=null&&ati.getErrcode()==0)
        {
            logger.info("获取登陆用户的云通行证AccessToken成功。");
            logger.info("开始获取登陆用户的云之家工作圈。");
            String sAccessToken=ati.getData().getAccess_token();
            // The token travels in the query string, e.g. H/passport/user/orgs?access_token=T.
            sURL=new StringBuilder().append(ytxzHost).append("/").append("passport/user/orgs")
                .append("?access_token=").append(sAccessToken).toString();
            String jsonTxzUserOrgs=HttpUtils.request(sURL,"GET",null);
            if (StringUtils.isBlank(jsonTxzUserOrgs))
            {
                uar.setErrDesc(ResManager.loadKDString("无法获取用户的工作圈。","YzjPubCloudAuth_3",
                    BOS_LOGIN,new Object[0]));
                return uar;
            }
            UserOrgsInfo orgsInfo=null;
            try
            {
                orgsInfo=JSONUtils.cast(jsonTxzUserOrgs,UserOrgsInfo.class,true);
            }
            catch (IOException e)
            {
                logger.error(e);
                throw new KDException(LoginErrorCode.loginBizException,e.getMessage());
            }
            // A null response, null or empty data, or a non-zero errcode all give the same
            // cannot-fetch-orgs message.
            if (orgsInfo==null||orgsInfo.getData()==null||orgsInfo.getErrcode()!=0
                ||orgsInfo.getData().isEmpty())
            {
                uar.setErrDesc(ResManager.loadKDString("无法获取用户的工作圈。",
                    "YzjPubCloudAuth_3",BOS_LOGIN,new Object[0]));
                return uar;
            }
            List<Long> sEids=new ArrayList<Long>();
            for (UserOrgsInfo.Data data : orgsInfo.getData())
            {
                // Each eid string must parse as a long; a non-numeric eid throws
                // NumberFormatException, which this method does not catch.
                sEids.add(Long.parseLong(data.getEid()));
            }

            String cacheType=CacheLoginData.getType4YzjUserTenantList(String.valueOf(ati.getData().getUid()));
            Map<String,String> mpYzjKey=new HashMap<String,String>();
            // List.toString stores the eids in bracketed form, e.g. "[101, 202]", under "EidList"
            // in the cache entry whose type is derived from the uid.
            mpYzjKey.put("EidList",sEids.toString());
            CacheLoginData.setAttributes(cacheType,mpYzjKey);

            uar.setUserType(UserProperType.YunzhijiaUId);
            // The user recorded is the service's uid, not the typed account, and the YunzhijiaUId
            // type tells callers to read it that way.
            uar.setUser(ati.getData().getUid());
            uar.setJoinedEids(sEids);
            uar.setSucess(true);
            logger.info("获取登陆用户的云之家工作圈API成功。");
            return uar;
        }
        else
        {
            uar.setErrDesc(ati.getDescription_cn());
            return uar;
        }
    }
}
