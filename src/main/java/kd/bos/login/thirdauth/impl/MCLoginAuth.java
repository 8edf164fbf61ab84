/*
 * Verifies an account number and password against the data center and turns the answer into a
 * UserAuthResult. userAuthrize delegates to the UserAccount overload, which calls getLoginResult;
 * that method asks MCLoginUserService.proveErpUserPassword and stamps any returned map with the
 * Mobile type under "UserPropertyKey". A null map or a "success" value of "0" gives a failed
 * result carrying the localized wrong-credentials message; otherwise the result names the account
 * and its type and has no joined eids. The String overload adds an empty-password check first and
 * sets the Mobile type directly.
 */
package kd.bos.login.thirdauth.impl;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.login.thirdauth.LoginUserAuth;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.user.MCLoginUserService;
import kd.bos.login.utils.StringUtils;




public class MCLoginAuth implements LoginUserAuth
{

    private static final String BOS_LOGIN="bos-login";

    private static final String LOGIN_ACTION_10="LoginAction_10";
    private static final String SPECIAL_USER="administrator";
    

    @Override
    public UserAuthResult userAuthrize(UserAccount user, Account dataCenter)
    {
        UserAuthResult uar=loginByUserAndPassword(user,dataCenter);
        return uar;
    }

    public static UserAuthResult loginByUserAndPassword(UserAccount user, Account dataCenter)
    {
        // The result starts failed, so every early return reports failure and only the final step
        // marks success.
        UserAuthResult uar = new UserAuthResult();
        uar.setSucess(false);
        String userNo = user.getAccount();
        String password = user.getPassword();
        Map<String, String> proveMap = getLoginResult(dataCenter, userNo, password);
        // Only an explicit "0" fails here, compared case-insensitively; a missing "success" key
        // counts as a pass.
        if (proveMap == null || "0".equalsIgnoreCase(proveMap.get("success")))
        {
            uar.setErrDesc(String.format(
                ResManager.loadKDString("用户名或密码错误。", LOGIN_ACTION_10, BOS_LOGIN, new Object[0]), ""));
            return uar;
        }
        // The type read back is always the Mobile value that getLoginResult stored, because that
        // method never reassigns it.
        UserProperType userType = UserProperType.getUserProperTypeByString(proveMap.get("UserPropertyKey"));
        uar.setUserType(userType);
        uar.setUser(userNo);
        uar.setJoinedEids(null);
        uar.setSucess(true);
        return uar;
    }
    
    private static Map<String, String> getLoginResult(Account dataCenter, String userNo, String password)
    {
        Map<String,String> proveMap=null;
        UserProperType userType = UserProperType.Mobile;
        // An empty account number skips the service call, so the map stays null and the callers
        // report a failed login.
        if(StringUtils.isNotEmpty(userNo)){
            proveMap=MCLoginUserService.proveErpUserPassword(dataCenter, userNo, password);            
        }      

        // The put is skipped for a null map so that this method does not throw; both callers check
        // for null themselves.
        if (proveMap != null)
            proveMap.put("UserPropertyKey", userType.toString());
        return proveMap;
    }
    
    public static UserAuthResult loginByUserAndPassword(String userNo, String password, Account dataCenter)
    {
        UserAuthResult uar = new UserAuthResult();
        uar.setSucess(false);
        // An empty password is rejected before any service call, with the same message as a wrong
        // password, so the caller cannot tell the two cases apart.
        if (StringUtils.isEmpty(password))
        {
            uar.setErrDesc(String.format(
                ResManager.loadKDString("用户名或密码错误。", LOGIN_ACTION_10, BOS_LOGIN, new Object[0]), ""));
            return uar;
        }

        Map<String, String> proveMap = getLoginResult(dataCenter, userNo, password);

        if (proveMap == null || "0".equalsIgnoreCase(proveMap.get("success")))
        {
            uar.setErrDesc(String.format(
                ResManager.loadKDString("用户名或密码错误。", LOGIN_ACTION_10, BOS_LOGIN, new Object[0]), ""));
            return uar;
        }
        uar.setUserType(UserProperType.Mobile);
        uar.setUser(userNo);
        uar.setJoinedEids(null);
        uar.setSucess(true);
        return uar;
    }

}
