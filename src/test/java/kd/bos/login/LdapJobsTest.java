/*
 * Sets up an in-memory LDAP directory on a free port holding one person, and a data center 100904
 * offering user source types 2 and 4 whose base parameter names that directory's URL and a DN
 * pattern. The same user is also stored in the user tables with a different password, so the test
 * can show which password is checked. The rows and the cached common parameters are written before
 * the server starts and removed after it stops.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.PasswordEncryptUtil;

/** Password login of a data center whose users come from an LDAP directory (user source type 4). */
class LdapJobsTest {

    private static final String ACCOUNT = "100904";
    private static final long USER_ID = 904001L;

    private static JobsBrowser server;
    private static InMemoryDirectoryServer directory;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the listener take any free port; getListenPort later reads the port it
        // chose.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: uid=ldapuser,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ldapuser",
            "cn: Ldap User", "sn: User", "userPassword: Dir@2024pass");
        directory.startListening();

        // {0} in the DN pattern takes the login name, giving
        // uid=ldapuser,ou=people,dc=example,dc=com for user ldapuser.
        String params = "{\"ldap_url\":\"ldap://127.0.0.1:" + directory.getListenPort() + "\","
            + "\"ldap_user_dn\":\"uid={0},ou=people,dc=example,dc=com\"}";
        execute("insert into t_host_account (fid, fnumber, fname, ftenantid, fisdefault, fsourcetypes) values (?, ?, 'LDAP', 'demo', '0', '2,4')",
            ACCOUNT, ACCOUNT);
        // The console row and the parameter row share id 904001; the parameter row carries the
        // directory settings as its data.
        execute("insert into t_bas_sysparaconsole (fid, fappid, fformid) values (904001, '83bfebc8000037ac', 'bos_base_parameter')");
        execute("insert into t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, fsubsystem, fdata)"
            + " values (904001, 904001, 100000, '15', 'application/SYS/base', ?)", params);
        execute("insert into t_sec_user (fid, fnumber, fname, ftruename, fenable, fusertype) values (?, 'ldapuser', 'Ldap User', 'Ldap User', '1', '1')",
            USER_ID);
        execute("insert into t_sec_user_u (fid, fusername, fpassword, fpsweffectivedate) values (?, 'ldapuser', ?, CURRENT_TIMESTAMP)",
            USER_ID, PasswordEncryptUtil.getEncryptePasswordWithSalt("Db@123456", LoginUtils.getCorrectUserIDSalt(String.valueOf(USER_ID))));
        // Drops the data center's cached common parameters so the newly inserted directory
        // settings are the ones read; stop does the same after deleting the rows.
        LocalCacheUtils.remove(ACCOUNT + "_commonparameters");

        server = JobsBrowser.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        server.server.stop();
        directory.shutDown(true);
        execute("delete from t_bas_sysparameter where fid = 904001");
        execute("delete from t_bas_sysparaconsole where fid = 904001");
        execute("delete from t_host_account where fid = ?", ACCOUNT);
        execute("delete from t_sec_user where fid = ?", USER_ID);
        execute("delete from t_sec_user_u where fid = ?", USER_ID);
        LocalCacheUtils.remove(ACCOUNT + "_commonparameters");
    }

    private static void execute(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    @Test
    void directoryPasswordLogsInAndOthersFail() throws Exception {
        JobsBrowser client = server.newBrowser();
        JSONObject wrong = client.login(ACCOUNT, "ldapuser", "Wrong@0000", Map.of());
        // Each failed try raises the user's error count, and the message reports the count and the
        // tries left before the lock, here one and four.
        assertEquals("用户名或密码错误。已连续输错1次，再输错4次账号将被锁定。", wrong.getString("description"), wrong.toJSONString());
        // the password kept in the user table is not the one that counts for a directory user
        JSONObject tablePassword = client.login(ACCOUNT, "ldapuser", "Db@123456", Map.of());
        assertEquals("用户名或密码错误。已连续输错2次，再输错3次账号将被锁定。", tablePassword.getString("description"),
            tablePassword.toJSONString());

        JSONObject ok = client.login(ACCOUNT, "ldapuser", "Dir@2024pass", Map.of());
        assertEquals("0", ok.getString("errorcode"), ok.toJSONString());
        assertNotNull(ok.getString("RedirectURL"));
        int errors = DB.query(DBRoute.base, "select ferrcount from t_sec_user_u where fid = ?", new Object[] {USER_ID},
            rs -> rs.next() ? rs.getInt(1) : -1);
        // A good directory login resets the error count from two back to zero.
        assertEquals(0, errors);
    }
}
