package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Password login of a data center whose users come from an LDAP directory (user source type 4): data center 100004 and
 * user ldapuser of the host data, the directory the launcher starts (outside-data.json).
 */
class LdapJobsTest {

    private static JobsBrowser server;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        server.server.stop();
    }

    @Test
    void directoryPasswordLogsInAndOthersFail() throws Exception {
        JobsBrowser client = server.newBrowser();
        JSONObject wrong = client.login("100004", "ldapuser", "Wrong@0000", Map.of());
        assertEquals("用户名或密码错误。已连续输错1次，再输错4次账号将被锁定。", wrong.getString("description"), wrong.toJSONString());

        JSONObject ok = client.login("100004", "ldapuser", "Ldap@123456", Map.of());
        assertEquals("0", ok.getString("errorcode"), ok.toJSONString());
        assertNotNull(ok.getString("RedirectURL"));
        int errors = DB.query(DBRoute.base, "select ferrcount from t_sec_user_u where fid = 201", new Object[0],
            rs -> rs.next() ? rs.getInt(1) : -1);
        assertEquals(0, errors);
    }
}
