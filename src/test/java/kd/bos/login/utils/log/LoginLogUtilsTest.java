/*
 * Builds log records with initLoginLogInfo from a user id, a second string, SessionParams and an
 * action type, then checks the flag, user, org, client type and IP entries.
 */
package kd.bos.login.utils.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.session.dto.SessionParams;

/**
 * The map must carry what LoginLogConsumer reads: flag "1" for a login, "0" for a kicked-out session.
 */
class LoginLogUtilsTest {

    @Test
    void loginRecordCarriesConsumerKeys() {
        SessionParams params = new SessionParams();
        params.setClientEnum(LoginClientEnum.WEB);
        params.setIP("127.0.0.1");
        Map<String, String> user = new HashMap<>();
        user.put("forgid", "100000");
        params.setMpUser(user);

        // orgid comes from forgid in the user map, and clientType comes from the client enum's
        // description.
        Map<String, Object> info = LoginLogUtils.initLoginLogInfo("1001", null, params, "login");

        assertEquals("1", info.get("flag"));
        assertEquals("1001", info.get("userid"));
        assertEquals("100000", info.get("orgid"));
        assertEquals(LoginClientEnum.WEB.getDesc(), info.get("clientType"));
        assertEquals("127.0.0.1", info.get("ip"));
    }

    @Test
    void kickOutIsFlagZeroAndOtherTypesAreNot() {
        SessionParams params = new SessionParams();
        assertEquals("0", LoginLogUtils.initLoginLogInfo("1001", "1", params, "remove").get("flag"));
        // remove gives flag 0 while logout gives flag 2.
        assertEquals("2", LoginLogUtils.initLoginLogInfo("1001", "1", params, "logout").get("flag"));
        // With null params the org entry falls back to 0 instead of failing.
        assertEquals("0", LoginLogUtils.initLoginLogInfo(null, null, null, "remove").get("orgid"));
    }
}
