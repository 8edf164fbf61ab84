/*
 * Tests the password strategy in two ways. checkStrength runs against an in-memory strategy map,
 * where null means accepted and a non-null value is the rejection message. The lockout flow runs
 * against a user row written straight into the account database before any service call. Wrong
 * tries are counted per user and per client type WEB.
 */
package kd.bos.login.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.util.PasswordEncryptUtil;

class PswStrategyServiceTest {

    /**
     * Sets only the three keys these checks read; a max length of 0 means no upper limit, as the
     * 26-letter case shows.
     */
    private static Map<String, Object> strategy(int minLength, int maxLength, int charKinds) {
        Map<String, Object> strategy = new HashMap<>();
        strategy.put("fminlength", minLength);
        strategy.put("fmaxlength", maxLength);
        strategy.put("fcharkinds", charKinds);
        return strategy;
    }

    @Test
    void passwordMeetingLengthAndCharacterKindsPasses() {
        // 12 characters lies within 8 to 20, and upper case, lower case, digit and symbol make
        // four kinds against the 3 required.
        assertNull(PswStrategyService.checkStrength(strategy(8, 20, 3), "Admin@123456"));
    }

    @Test
    void shortOrLongPasswordIsRejected() {
        // 7 characters is one short of the minimum; the next case has 13 characters against a
        // maximum of 12.
        assertNotNull(PswStrategyService.checkStrength(strategy(8, 20, 1), "Ab1@xyz"));
        assertNotNull(PswStrategyService.checkStrength(strategy(8, 12, 1), "Admin@1234567"));
        assertNull(PswStrategyService.checkStrength(strategy(8, 0, 1), "abcdefghijklmnopqrstuvwxyz"));
    }

    @Test
    void tooFewCharacterKindsIsRejected() {
        // digits and lower case letters only: 2 kinds
        assertNotNull(PswStrategyService.checkStrength(strategy(6, 0, 3), "admin123456"));
        assertNull(PswStrategyService.checkStrength(strategy(6, 0, 2), "admin123456"));
        // Upper case, lower case and digits make 3 kinds against 4 required, and the message names
        // the required count.
        assertTrue(PswStrategyService.checkStrength(strategy(6, 0, 4), "Admin123456").contains("4"));
    }

    @Test
    void emptyPasswordIsRejected() {
        // Empty input fails even when every limit is 0.
        assertNotNull(PswStrategyService.checkStrength(strategy(0, 0, 0), ""));
    }

    @Test
    void wrongPasswordsAreCountedAndLockTheAccountAtTheStrategyLimit() throws Exception {
        Account account = AccountUtils.getAccountById("100001");
        long userId = 900001L;
        String id = String.valueOf(userId);
        try (Connection conn = LoginUserService.getConnection(account); Statement stmt = conn.createStatement()) {
            // MERGE keyed on fid overwrites the row on each run, which resets the lock flag and
            // the error count to zero.
            stmt.execute("MERGE INTO t_sec_user (fid, fnumber, fenable) KEY (fid) VALUES (900001, 'locktest', '1')");
            // The password is stored with PasswordEncryptUtil and the user-id salt, the form that
            // the check below accepts for Right@1234.
            stmt.execute("MERGE INTO t_sec_user_u (fid, fusername, fpassword, fislocked, ferrcount, fpswstrategyid) KEY (fid) VALUES (900001, 'locktest', '"
                    + PasswordEncryptUtil.getEncryptePasswordWithSalt("Right@1234", LoginUtils.getCorrectUserIDSalt(id)) + "', '0', 0, 0)");
        }
        assertEquals("1", LoginUserService.proveErpUserPasswordByUserName(account, "locktest", "Right@1234").get("success"));
        assertEquals("0", LoginUserService.proveErpUserPasswordByUserName(account, "locktest", "Wrong@1234").get("success"));

        Map<String, Object> strategy = PswStrategyService.getPasswordStrategyByUserId(account, userId);
        // A limit above 1 ensures that at least one round reports remaining tries.
        int limit = PswStrategyService.intOf(strategy, "flockcount");
        assertTrue(limit > 1);
        for (int i = 1; i <= limit; i++) {
            assertFalse((Boolean) PswStrategyService.isLocked(account, strategy, userId).get("isLocked"));
            StrategeUtils.addPasswordWrongTimes(account, id, "WEB");
            String msg = PswStrategyService.handleAfterLogon(account, userId, false, "127.0.0.1", "locktest");
            assertTrue(msg.startsWith("用户名或密码错误。"), msg);
            // Before the last try the message carries limit - i; for instance, with limit 5 and i
            // = 2 it includes 3.
            assertTrue(i == limit || msg.contains(String.valueOf(limit - i)), msg);
            // Each round adds exactly one wrong try, so the WEB counter starts the loop at zero.
            assertEquals(i, StrategeUtils.getPasswordWrongTimes(account, id, "WEB"));
        }
        Map<String, Object> locked = PswStrategyService.isLocked(account, strategy, userId);
        assertTrue((Boolean) locked.get("isLocked"));
        assertTrue(locked.get("message").toString().contains("账号已锁定"), locked.get("message").toString());

        // A successful logon clears both the lock and the wrong-try counter.
        PswStrategyService.handleAfterLogon(account, userId, true, "127.0.0.1");
        assertFalse((Boolean) PswStrategyService.isLocked(account, strategy, userId).get("isLocked"));
        assertEquals(0, StrategeUtils.getPasswordWrongTimes(account, id, "WEB"));
    }
}
