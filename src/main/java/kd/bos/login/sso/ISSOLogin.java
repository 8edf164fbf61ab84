/*
 * Contract for starting an SSO login, given a return URL.
 */
package kd.bos.login.sso;

public interface ISSOLogin {
   void callSSOLogin(String backUrl);
}
