/*
 * Declares the SOAP login contract: a client first trades an app id and secret for an app token.
 * It then presents that app token and a user identity to get an access token.
 */
package kd.bos.kws.login;

import javax.jws.WebParam;
import javax.jws.WebService;

import kd.bos.kws.AccessTokenResult;
import kd.bos.kws.AppTokenResult;

@WebService
public abstract interface ILogin
{
  public abstract AppTokenResult getAppToken(@WebParam(name="accountId") String accountId, @WebParam(name="tenantId") String tenantId, @WebParam(name="language") String language, @WebParam(name="appId") String appId, @WebParam(name="appSecuret") String appSecuret);
  
  public abstract AccessTokenResult getAccessToken(@WebParam(name="accountId") String accountId, @WebParam(name="tenantId") String tenantId, @WebParam(name="language") String language, @WebParam(name="appToken") String appToken, @WebParam(name="loginType") String loginType, @WebParam(name="userType") String userType, @WebParam(name="user") String user, @WebParam(name="password") String password);
}
