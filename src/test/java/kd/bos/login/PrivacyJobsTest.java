/*
 * Turns on the privacy switch by system property and inserts a published privacy policy row before
 * the server starts; both are removed afterwards. The test logs in as administrator and receives
 * errorcode 309 with the policy text and a randomCode. It then repeats the login with isKickedOut
 * 3 and that code, which signs the policy and completes the login. One signing record for user 1
 * and this policy must then exist, and a later login passes without the prompt.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** A login that asks the user to sign the published privacy policy first (privacy switch of the tenant on). */
class PrivacyJobsTest {

    private static JobsBrowser server;

    @BeforeAll
    static void start() throws Exception {
        // The switch and the policy row must exist before startServer, so the server sees both
        // when it starts.
        System.setProperty("kingdeeprivacy_enable", "true");
        DB.execute(DBRoute.base, "insert into bos_privacy_policy (fid, ftype, fstatus, fversion, flocale, flocale_number, fcontent_tag)"
            + " values (905001, '2', '1', '1.0', 0, null, 'We keep your login records.')", null);
        server = JobsBrowser.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        server.server.stop();
        System.clearProperty("kingdeeprivacy_enable");
        // The row is deleted after the server stops, so no request still reads it.
        DB.execute(DBRoute.base, "delete from bos_privacy_policy where fid = 905001", null);
    }

    private static JSONObject login(JobsBrowser browser, Map<String, String> extra) throws Exception {
        return browser.login("administrator", "Admin@123456", extra);
    }

    @Test
    void loginAsksToSignThenSignsAndLogsIn() throws Exception {
        JobsBrowser client = server.newBrowser();
        JSONObject ask = login(client, Map.of("isStandard", "true"));
        assertEquals("309", ask.getString("errorcode"), ask.toJSONString());
        assertEquals("We keep your login records.", ask.getJSONObject("contentInnerHTML").getString("content"));

        // Sending isKickedOut 3 with the randomCode from the 309 answer is the signing step; the
        // policy text itself is not sent back.
        JSONObject signed = login(client, Map.of("isKickedOut", "3", "randomCode", ask.getString("randomCode")));
        assertEquals("0", signed.getString("errorcode"), signed.toJSONString());
        // fopflag '1' selects sign records, and the count must be exactly one for administrator
        // (id 1) and policy 905001.
        int records = DB.query(DBRoute.base, "select count(*) from bos_user_privacy_record where fuserid = 1 and fprivacypolicyid = 905001"
            + " and fopflag = '1'", null, rs -> rs.next() ? rs.getInt(1) : 0);
        assertEquals(1, records);
        // The same login that asked before now answers 0, so a signed policy is not asked for
        // again.
        JSONObject again = login(client, Map.of("isStandard", "true"));
        assertEquals("0", again.getString("errorcode"), again.toJSONString());
        client.get("auth/logout.do");
    }
}
