/*
 * Exposes a web-service login that runs in two steps: getAppToken trades an app id and secret for
 * an app token, then getAccessToken checks that token and resolves a user, either by password or
 * by phone, email or user name lookup. The user is then bound to a new web-service session whose
 * id is returned as the access token. Both public methods find the account from the servlet
 * request in the current CXF message, so they must run inside a CXF service call. They never
 * throw; failures are reported in the result object, with code "8" for any exception that is not a
 * KDException.
 */
package kd.bos.kws.login.impl;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.kws.AccessTokenResult;
import kd.bos.kws.AppTokenResult;
import kd.bos.kws.login.ILogin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.api.APILoginError;
import kd.bos.login.api.LoginAPI;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.UserOrgsInfo;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.thirdauth.impl.SelfCreateAuth;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;

public class LoginImpl
  implements ILogin
{
  private static final String BOS_LOGIN = "bos-login";
  private static Log logger = LogFactory.getLog(LoginImpl.class);
  
  /**
   * Only checks that tenantId is non-empty; the account itself comes from accountId and the
   * current HTTP request. The result starts as failed and is switched to success only after the
   * token is set, so any exception leaves success false with an error code and description filled
   * in.
   */
  public AppTokenResult getAppToken(String accountId, String tenantId, String language, String appId, String appSecuret)
  {
    AppTokenResult result = new AppTokenResult();
    result.setSuccess(false);
    try
    {
      Lang lang = LoginLangUtils.getLang(language);
      if (StringUtils.isEmpty(tenantId)) {
        // A plain Exception rather than a KDException, so an empty tenantId is reported through
        // the generic branch with error code "8".
        throw new Exception(ResManager.loadKDString("参数错误:tenantId不能获取，请联系系统管理员。", "LoginImpl_0", "bos-login", new Object[0]));
      }
      Message message = PhaseInterceptorChain.getCurrentMessage();
      // Fails with a NullPointerException, reported as code "8", when no CXF message is bound to
      // the current thread.
      HttpServletRequest servletRequest = (HttpServletRequest)message.get("HTTP.REQUEST");
      Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountId, servletRequest).getAccount();
      
      String appToken = ThirdAPIAPPUtils.getAppToken(currentCenter, lang.name(), appId, appSecuret);
      
      result.setAppToken(appToken);
      result.setSuccess(true);
    }
    catch (KDException e)
    {
      logger.debug("WEB Service请求登录失败:" + e.getMessage());
      // KDException carries its own error code, which is passed to the caller unchanged.
      result.setErrorCode(e.getErrorCode().getCode());
      result.setErrorDescription(e.getMessage());
    }
    catch (Exception ex)
    {
      logger.error("getAppToken error:" + ex.getMessage());
      result.setErrorCode("8");
      result.setErrorDescription(ex.getMessage());
    }
    return result;
  }
  
  /**
   * Checks tenantId, appToken and user in that order, so only the first missing one is reported. A
   * non-empty password selects password authentication, typed by loginType; otherwise the user is
   * looked up by userType with no password check. The access token handed back is the session id
   * created for that user.
   */
  public AccessTokenResult getAccessToken(String accountId, String tenantId, String language, String appToken, String loginType, String userType, String user, String password)
  {
    AccessTokenResult result = new AccessTokenResult();
    result.setSuccess(false);
    try
    {
      if (StringUtils.isEmpty(tenantId)) {
        throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] { ResManager.loadKDString("参数错误:参数租户ID不能为空。", "LoginImpl_1", "bos-login", new Object[0]) });
      }
      Lang lang = LoginLangUtils.getLang(language);
      boolean isNew = StringUtils.isNotEmpty(appToken);
      if (!isNew) {
        throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] { ResManager.loadKDString("参数错误:appToken不能为空。", "LoginImpl_2", "bos-login", new Object[0]) });
      }
      if (StringUtils.isEmpty(user)) {
        throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] { ResManager.loadKDString("参数错误:参数user不能为空！", "LoginImpl_3", "bos-login", new Object[0]) });
      }
      Message message = PhaseInterceptorChain.getCurrentMessage();
      HttpServletRequest servletRequest = (HttpServletRequest)message.get("HTTP.REQUEST");
      
      Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountId, servletRequest).getAccount();
      // The token must be checked against the resolved account before its app id is read to build
      // the API context.
      if (!ThirdAPIAPPUtils.checkAppTokenValidation(currentCenter, lang.name(), appToken)) {
        throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] { ResManager.loadKDString("appToken无效或已经过期。", "LoginImpl_4", "bos-login", new Object[0]) });
      }
      if (StringUtils.isNotEmpty(appToken))
      {
        String appID = ThirdAPIAPPUtils.getAppIdByAppToken(currentCenter, appToken);
        // Sets up the API context for the app tied to the token before any user lookup runs.
        ThirdAPIAPPUtils.createApiContext(appID, currentCenter);
      }
      Map<String, String> userInfo = null;
      if (StringUtils.isNotEmpty(password)) {
        userInfo = getPasswordResult(currentCenter, lang, user, password, loginType);
      } else {
        userInfo = getUserInfoByUserType(userType, user, lang, currentCenter);
      }
      if (userInfo == null) {
        throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] { ResManager.loadKDString("参数错误，相应的用户不存在。", "LoginImpl_5", "bos-login", new Object[0]) });
      }
      if (userInfo != null)
      {
        // A map that exists but has no "fid" value is rejected the same way as a missing user.
        checkUserInfo(userInfo);
        String sessionid = "";
        // The session timeout is read per tenant, and the remote host is recorded on the session.
        sessionid = SessionUtils.createNewSession4WS(currentCenter, lang, 
          NetAddressUtils.getRemoteHost(servletRequest), userInfo, 
          LoginClientEnum.WEBSERVICE, 
          ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
        // Caches the new session id against the app token, linking the access token to the app
        // that issued it.
        ThirdAPIAPPUtils.setAccessAndAppTokenCach(
          currentCenter, sessionid, appToken);
        
        result.setAccessToken(sessionid);
      }
      result.setSuccess(true);
    }
    catch (KDException e)
    {
      logger.debug("WEB Service请求登录失败:" + e.getMessage());
      result.setErrorCode(e.getErrorCode().getCode());
      result.setErrorDescription(e.getMessage());
    }
    catch (Exception ex)
    {
      logger.error("getAccessToken error:" + ex.getMessage());
      result.setErrorCode("8");
      result.setErrorDescription(ex.getMessage());
    }
    return result;
  }
  
  /**
   * "fid" is the key for the user id in the maps returned by every lookup path used here.
   */
  private void checkUserInfo(Map<String, String> userInfo)
  {
    String userId = userInfo.get("fid");
    if (StringUtils.isEmpty(userId)) {
      throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] { ResManager.loadKDString("参数错误，相应的用户不存在。", "LoginImpl_5", "bos-login", new Object[0]) });
    }
  }
  
  /**
   * An empty userType defaults to "Mobile". For example, userType "" and user "13800000000"
   * becomes a phone-number lookup. Any other resolved type falls to the default branch and returns
   * null, which the caller reports as an unknown user.
   */
  private Map<String, String> getUserInfoByUserType(String userType, String user, Lang lang, Account currentCenter)
  {
    Map<String, String> userInfo = null;
    if (StringUtils.isEmpty(userType)) {
      userType = "Mobile";
    }
    UserProperType aType = UserProperType.getUserProperTypeByString(userType);
    switch (aType)
    {
    case Mobile: 
      userInfo = LoginUserService.getErpUserInfoByPhone(
        currentCenter, user, lang.name());
      break;
    case Email: 
      userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, user, lang.name());
      

      break;
    case UserName: 
      userInfo = LoginUserService.getErpUserInfoByUserName(
        currentCenter, user, lang.name());
      


      break;
    default: 
      userInfo = null;
    }
    return userInfo;
  }
  
  /**
   * The loginType string is mapped to an AccountType with YzjPublicCloud as the fallback. Only
   * YzjPublicCloud goes through the token-and-org path. SelfCreate and every other type use
   * getByJDYun. KDExceptions are logged at debug level and other exceptions at error level, and
   * both are rethrown.
   */
  private Map<String, String> getPasswordResult(Account currentCenter, Lang lang, String user, String password, String loginType)
    throws IOException
  {
    try
    {
      Map<String, String> userInfo = null;
      if ((StringUtils.isNotEmpty(user)) && (StringUtils.isNotEmpty(password)))
      {
        AccountType aType = AccountType.getTypeByString(loginType, 
          AccountType.YzjPublicCloud);
        switch (aType)
        {
        case YzjPublicCloud: 
          userInfo = getByUserInfo(currentCenter, lang, user, password);
          break;
        case SelfCreate: 
          userInfo = getByJDYun(currentCenter, lang, user, password);
          break;
        default: 
          userInfo = getByJDYun(currentCenter, lang, user, password);
        }
      }
      // Also covers an empty user or password, since the switch is then skipped and userInfo stays
      // null.
      if (userInfo == null) {
        throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] { ResManager.loadKDString("参数错误:形式应该为 用户账号、密码、登录类型和accountId。", "LoginImpl_8", "bos-login", new Object[0]) });
      }
      return userInfo;
    }
    catch (KDException e)
    {
      logger.debug("WS API请求登录失败:" + e.getMessage());
      throw e;
    }
    catch (Exception ex)
    {
      logger.error("getPasswordResult error:" + ex.getMessage());
      throw ex;
    }
  }
  
  private Map<String, String> getByUserInfo(Account currentCenter, Lang lang, String user, String password)
    throws IOException
  {
    try
    {
      if ((StringUtils.isEmpty(user)) || (StringUtils.isEmpty(password))) {
        throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] { ResManager.loadKDString("参数错误，需要指定的用户账号、密码。", "LoginImpl_9", "bos-login", new Object[0]) });
      }
      // The returned map must hold a Boolean under "success". On success it must also hold
      // "access_token" and a numeric "uid".
      Map<String, Object> mpYTXZ = LoginAPI.getYTXZAccessToken(user, password);
      if (!((Boolean)mpYTXZ.get("success")).booleanValue())
      {
        logger.error(mpYTXZ.toString());
        throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] { ResManager.loadKDString("无法获取云通行证,返回的Map为空。", "LoginImpl_10", "bos-login", new Object[0]) });
      }
      String sAccessToken = mpYTXZ.get("access_token").toString();
      // A "uid" that is not numeric throws NumberFormatException, which is logged and rethrown by
      // the generic catch.
      long userid = Long.parseLong(mpYTXZ.get("uid").toString());
      
      Map<String, String> mpUserLogininfo = getNewUserLoginInfo(
        sAccessToken, userid, currentCenter, lang.name());
      
      return mpUserLogininfo;
    }
    catch (KDException e)
    {
      logger.debug("getByUserInfo:" + e.getMessage());
      e.getErrorCode();
      throw e;
    }
    catch (Exception ex)
    {
      logger.error(ex);
      throw ex;
    }
  }
  
  /**
   * The URL is built from the YTXZHost system property. For host H and token T it is
   * "H/passport/user/orgs?access_token=T". The org list response is only validated and logged. The
   * user map returned comes from the ERP lookup by userID, which must be non-empty and report
   * "success" as "1", compared without case.
   */
  private Map<String, String> getNewUserLoginInfo(String accessToken, long userID, Account currentCenter, String language)
    throws IOException
  {
    String ytxzHost = System.getProperty("YTXZHost");
    String sURL = ytxzHost + "/" + "passport/user/orgs" + "?" + 
      "access_token" + "=" + accessToken;
    String jsonTxzUserOrgs = HttpUtils.request(sURL, "GET", null);
    if (StringUtils.isBlank(jsonTxzUserOrgs)) {
      // Code "5" marks failures to fetch or parse the org list, and code "6" marks failures to
      // find the user in the tenant.
      throw new KDException(new ErrorCode("5", 
        ResManager.loadKDString("无法获取用户加入的云之家工作圈。", "LoginImpl_11", "bos-login", new Object[0])), new Object[0]);
    }
    UserOrgsInfo orgsInfo = JSONUtils.cast(jsonTxzUserOrgs, UserOrgsInfo.class, true);
    if ((orgsInfo == null) || (orgsInfo.getData() == null) || 
      (orgsInfo.getErrcode() != 0)) {
      throw new KDException(new ErrorCode("5", 
        ResManager.loadKDString("获取登录用户加入的云之家工作圈失败。", "LoginImpl_12", "bos-login", new Object[0])), 
        new Object[0]);
    }
    if (orgsInfo.getData().size() > 0) {
      logger.info("获取登陆用户的云之家工作圈成功，等待获取指定租户的用户信息。");
    }
    Map<String, String> mpErpUser = LoginUserService.getErpUserInfo(
      currentCenter, userID, language);
    if ((mpErpUser == null) || (mpErpUser.size() == 0)) {
      throw new KDException(new ErrorCode("6", 
        ResManager.loadKDString("无法获得指定租户中的用户信息。", "LoginImpl_13", "bos-login", new Object[0])), 
        new Object[0]);
    }
    if (!"1".equalsIgnoreCase(mpErpUser.get("success"))) {
      throw new KDException(new ErrorCode("6", 
        ResManager.loadKDString("获取登录用户的云之家工作圈成功，但是无法获得租户中用户的完整信息。", "LoginImpl_14", "bos-login", new Object[0])), 
        new Object[0]);
    }
    return mpErpUser;
  }
  
  /**
   * Applies a per-account, per-user failure lock around password authentication. The key joins
   * accountId and user with an underscore, so account "100" and user "alice" give "100_alice".
   */
  private Map<String, String> getByJDYun(Account currentCenter, Lang lang, String user, String password)
  {
    try
    {
      if ((StringUtils.isEmpty(user)) || (StringUtils.isEmpty(password))) {
        throw new KDException(new ErrorCode("1", 
          ResManager.loadKDString("参数错误，参数需要以JSON格式传入，且包括用户名、密码。", "LoginImpl_15", "bos-login", new Object[0])), 
          new Object[0]);
      }
      StringBuilder key = new StringBuilder();
      key.append(currentCenter.getAccountId()).append("_").append(user);
      String lockNum = CacheLoginData.getAttribute("lock_user", key.toString());
      // A locked user is rejected before the password is checked. This happens once the cached
      // count is at or above MAX_ERROR_COUNT.
      if ((StringUtils.isNotEmpty(lockNum)) && (Integer.parseInt(lockNum) >= APIUtils.MAX_ERROR_COUNT.intValue())) {
        throw new KDException(LoginErrorCode.loginBizException, new Object[] {

          ResManager.loadKDString("账号已锁定，请稍后重试。", "LoginImpl_22", "bos-login", new Object[0]) });
      }
      UserAccount userAccount = new UserAccount(user, password);
      
      UserAuthResult uar = SelfCreateAuth.loginByUserAndPassword(userAccount, 
        currentCenter);
      // A null result, an Unknown user type or a non-success result all count as one failed
      // attempt.
      if ((uar == null) || (uar.getUserType() == UserProperType.Unknown) || (!uar.isSucess()))
      {
        String resp = ResManager.loadKDString("系统中无法验证您的账号信息。", "LoginImpl_16", "bos-login", new Object[0]);
        if ((uar != null) && (!StringUtils.isEmpty(uar.getErrDesc()))) {
          resp = uar.getErrDesc();
        }
        // lockUser records the failure. When it returns true, the lock message replaces any error
        // text from the auth result.
        if (APIUtils.lockUser(key.toString())) {
          resp = ResManager.loadKDString("用户名密码错误，账号已锁定，请稍后重试。", "LoginImpl_23", "bos-login", new Object[0]);
        }
        throw new KDException(LoginErrorCode.loginBizException, new Object[] { resp });
      }
      // A successful login resets the counter to "0", stored with the LOCK_TIME_OUT expiry.
      CacheLoginData.setAttribute("lock_user", key.toString(), "0", APIUtils.LOCK_TIME_OUT.intValue());
      
      String userid = String.valueOf(uar.getUser());
      
      logger.info(String.format("用户%s登录默认租户。", new Object[] { user }));
      // The user map is built from the auth result and then checked by the caller for its "fid"
      // entry.
      Map<String, String> userInfo = LoginUtils.getUserInfoByUserResult(lang, 
        currentCenter, uar, user);
      
      return userInfo;
    }
    catch (KDException e)
    {
      logger.info("getByJDYun:" + e.getMessage());
      e.getErrorCode();
      throw e;
    }
    catch (Exception ex)
    {
      logger.error(ex);
      throw ex;
    }
  }
}
