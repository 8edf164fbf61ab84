// Stand-in for the host platform: the step of its installer that sets up the management console (MCInstall).
package kd.bos.launcher;

import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.login.install.MCInstall;
import kd.bos.session.SessionInfo;

/**
 * Loads the host settings and, in the context of the default data center of tenant tenant.code (whose default
 * parameters it reads), runs MCInstall.executeUpdatingLogic. That ends the process with status 0 after its last step;
 * when it throws instead (a step failed and was logged), the process ends with status 1.
 */
public class Installer {

    public static void main(String[] args) {
        HostSettings.load();
        Account account = AccountUtils.getCorrectAccount(null, System.getProperty("tenant.code"));
        SessionInfo system = new SessionInfo();
        system.setTenantId(account.getTenantId());
        system.setAccountId(account.getAccountId());
        RequestContextCreator.createForOnlySesssion(null, system, null);
        try {
            MCInstall.executeUpdatingLogic();
        } finally {
            System.exit(1);
        }
    }
}
