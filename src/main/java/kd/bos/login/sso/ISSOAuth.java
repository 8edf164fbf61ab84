/*
 * SSO authentication contract: a plain attempt, and a retry naming a user.
 */
package kd.bos.login.sso;

public interface ISSOAuth {
    SSOAuthResult retryAuth(String userName);

    SSOAuthResult auth();
}
