/*
 * Returns whether upgrade authorization passes for an account and request.
 */
package kd.bos.login.service;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;

public interface IUpgradeAuthService {

    boolean mcUpgradeAuth(Account account, HttpServletRequest request);

}
