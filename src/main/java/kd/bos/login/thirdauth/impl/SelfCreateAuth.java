/*
 * Checks an account and password against the data center by trying up to three lookups in turn
 * (standard, by email, by user name) and turns the resulting string map into a UserAuthResult.
 * getLoginResult picks the lookups from the login type and the shape of the account, and records
 * which kind matched under "UserPropertyKey". Both loginByUserAndPassword overloads read its
 * "success" flag, where "0" means failure. The overload taking raw credentials first rejects an
 * empty password and checks the password-strategy lock for the user id before any lookup.
 */
package kd.bos.login.thirdauth.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.login.thirdauth.LoginUserAuth;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.ValidationUtils;


public class SelfCreateAuth implements LoginUserAuth
{

    private static final String BOS_LOGIN="bos-login";

    private static final String LOGIN_ACTION_10="LoginAction_10";
    /**
     * Matched case-insensitively, this account always goes through the standard password check in
     * getLoginResult, like a phone number or a mobile login.
     */
    private static final String SPECIAL_USER="administrator";


    @Override
    public UserAuthResult userAuthrize(UserAccount user, Account dataCenter)
    {
        UserAuthResult uar=loginByUserAndPassword(user,dataCenter);
        return uar;
    }


    public static UserAuthResult loginByUserAndPassword(UserAccount user, Account dataCenter)
    {
        UserAuthResult uar = new UserAuthResult();
        uar.setSucess(false);
        String userNo = user.getAccount();
        
        Map<String, String> proveMap = getLoginResult(dataCenter, user);
        // Only an explicit "0" is a failure here; a map with no "success" entry passes this check.
        if ("0".equalsIgnoreCase(proveMap.get("success")))
        {
            uar.setErrDesc(String.format(
                ResManager.loadKDString("用户名或密码错误。", LOGIN_ACTION_10, BOS_LOGIN, new Object[0]), ""));
            return uar;
        }
        // The kind written by getLoginResult; an email account that failed the email lookup but
        // passed the user-name one ends up as UserName.
        UserProperType userType = UserProperType.getUserProperTypeByString(proveMap.get("UserPropertyKey"));
        uar.setUserType(userType);
        uar.setUser(userNo);
        uar.setJoinedEids(null);
        uar.setSucess(true);
        return uar;
    }
    
    /**
     * True for null, empty or a failed ("0") result, which means the next lookup should still run;
     * a map lacking the "success" key counts as not empty.
     */
    private static boolean isMapEmpty(Map<String,String> proveMap){
    	boolean isEmpty=false;
    	if (proveMap == null||proveMap.size()<1||"0".equalsIgnoreCase(proveMap.get("success")))
    	{
    		isEmpty=true;
    	}
    	return isEmpty;
    }

    private static Map<String, String> getLoginResult(Account dataCenter, UserAccount user)
    {
        String userNo = user.getAccount();
        String password = user.getPassword();
        String loginType = user.getLoginType();
        Map<String,String> proveMap=new HashMap<String,String>();
        proveMap.put("success", "0");
        // Mobile stays the recorded kind when only the standard lookup runs, or when none does.
        UserProperType userType = UserProperType.Mobile;
        // Login type "1" means the standard check only; the email and user-name fallbacks below
        // are skipped for it.
        boolean isMobile = "1".equalsIgnoreCase(loginType);
        if (isMobile || ValidationUtils.isPhone(userNo)
            || SPECIAL_USER.equalsIgnoreCase(userNo))
        {
            proveMap=LoginUserService.proveErpUserPassword(dataCenter, userNo, password);
        }
        if (!isMobile&&ValidationUtils.isEmail(userNo))
        {
        	if(isMapEmpty(proveMap)){
        		 proveMap=LoginUserService.proveErpUserPasswordByEmail(dataCenter, userNo, password);
                 userType = UserProperType.Email;
        	}    		
        }
        // Last fallback for any non-mobile login whose earlier lookups failed or never ran.
        if (!isMobile&&isMapEmpty(proveMap)&&StringUtils.isNotEmpty(userNo))
        {
			proveMap=LoginUserService.proveErpUserPasswordByUserName(dataCenter, userNo, password);
			userType = UserProperType.UserName;
        }
        // With no lookup run, this writes into the starting map, so the result carries a "0"
        // success flag.
        proveMap.put("UserPropertyKey", userType.toString());
        return proveMap;
    }


    private static Map<String, String> getLoginResult(Account dataCenter, String userNo, String password)
    {
    	UserAccount user=new UserAccount(userNo,password);
		return getLoginResult(dataCenter,user);
    }
    
    /**
     * userInfo must hold a "userid" that Long.parseLong accepts, or NumberFormatException is
     * thrown before any password check.
     */
    public static UserAuthResult loginByUserAndPassword(String userNo, String password,
            Account dataCenter, Map<String,String> userInfo) throws NumberFormatException
    {
        UserAuthResult uar = new UserAuthResult();
        uar.setSucess(false);
        if (StringUtils.isEmpty(password))
        {
            uar.setErrDesc(String.format(
                ResManager.loadKDString("用户名或密码错误。", LOGIN_ACTION_10, BOS_LOGIN, new Object[0]), ""));
            return uar;
        }
        
        Map<String, Object> passwordStrategy = PswStrategyService.getPasswordStrategyByUserId(
            dataCenter, userInfo);
        // The lock is checked before the password, so a locked user gets the lock message even
        // with the right password.
        Map<String, Object> lockedMap = PswStrategyService.isLocked(
            dataCenter, passwordStrategy, Long.parseLong(userInfo.get("userid")));
        boolean isLocked = (Boolean)lockedMap.get("isLocked");
        String msg = (String)lockedMap.get("message");
        if(isLocked){
            uar.setErrDesc(msg);
            return uar;
        }
        
        Map<String, String> proveMap = getLoginResult(dataCenter, userNo, password);

        if ("0".equalsIgnoreCase(proveMap.get("success")))
        {
            uar.setErrDesc(String.format(
                ResManager.loadKDString("用户名或密码错误。", LOGIN_ACTION_10, BOS_LOGIN, new Object[0]), ""));
            return uar;
        }
        // Unlike the UserAccount overload, the kind stored under "UserPropertyKey" is ignored and
        // Mobile is always reported.
        uar.setUserType(UserProperType.Mobile);
        uar.setUser(userNo);
        uar.setJoinedEids(null);
        uar.setSucess(true);
        return uar;
    }

    public static String getSpecialUser(){
        return SPECIAL_USER;
    }
}
