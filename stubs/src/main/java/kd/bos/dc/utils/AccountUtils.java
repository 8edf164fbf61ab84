// Stand-in for the host platform: the registry of tenants and data centers, kept in host tables of the H2 database.
package kd.bos.dc.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.HostDB;
import kd.bos.dc.api.model.Account;
import kd.bos.tenant.TenantInfo;

/**
 * Data centers are rows of t_host_account (fid = account id, ftenantid, fisdefault, ...), tenants rows of
 * t_host_tenant. Every data center's database is the embedded H2 database.
 */
public class AccountUtils {

    private static final String SELECT = "SELECT fid, fnumber, fname, ftenantid, fisdefault, feid, fsourcetypes,"
            + " fssoplugin, fkeyfile, fdocdomain FROM t_host_account";

    public static Account getAccountById(String accountId) {
        List<Account> list = query(SELECT + " WHERE fid = ?", accountId);
        return list.isEmpty() ? null : list.get(0);
    }

    public static Account getAccountByEid(String eid) {
        List<Account> list = query(SELECT + " WHERE feid = ? ORDER BY fisdefault DESC, fid", eid);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The data center asked for if it belongs to the tenant (or no tenant is given); else the tenant's default data
     * center, else its first one; null if the tenant has none.
     */
    public static Account getCorrectAccount(String accountId, String tenantId) {
        if (StringUtils.isNotBlank(accountId)) {
            Account account = getAccountById(accountId);
            if (account != null && (StringUtils.isBlank(tenantId) || tenantId.equals(account.getTenantId()))) {
                return account;
            }
        }
        List<Account> list = StringUtils.isBlank(tenantId)
                ? query(SELECT + " ORDER BY fisdefault DESC, fid")
                : query(SELECT + " WHERE ftenantid = ? ORDER BY fisdefault DESC, fid", tenantId);
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Account> getAllAccounts(String tenantId) {
        return query(SELECT + " WHERE ftenantid = ? ORDER BY fid", tenantId);
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        return query(SELECT + " ORDER BY ftenantid, fid");
    }

    /** The tenants that have a data center of this enterprise id. */
    public static List<TenantInfo> getTenantInfoByEid(String eid) {
        return DB.query(DBRoute.base, "SELECT DISTINCT t.fid FROM t_host_tenant t JOIN t_host_account a"
                + " ON a.ftenantid = t.fid WHERE a.feid = ? ORDER BY t.fid", new Object[] {eid}, rs -> {
                    List<TenantInfo> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new TenantInfo(rs.getString(1)));
                    }
                    return list;
                });
    }

    /** Connection settings of the data center's database; null for no data center. */
    public static Properties getTenantDBInfo(Account account) {
        if (account == null) {
            return null;
        }
        Properties props = new Properties();
        props.setProperty("url", HostDB.url());
        props.setProperty("username", HostDB.user());
        props.setProperty("password", HostDB.password());
        props.setProperty("driverClassName", "org.h2.Driver");
        props.setProperty("accountId", account.getAccountId());
        return props;
    }

    /** Settings of the database a route key leads to; all routes lead to the same database here. */
    public static Properties getTenantDBInfoByRoutekey(Account account, String routeKey) {
        Properties props = getTenantDBInfo(account);
        if (props != null) {
            props.setProperty("routeKey", routeKey);
        }
        return props;
    }

    private static List<Account> query(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<Account> list = new ArrayList<>();
            while (rs.next()) {
                list.add(toAccount(rs));
            }
            return list;
        });
    }

    private static Account toAccount(ResultSet rs) throws SQLException {
        Account a = new Account();
        a.setAccountId(rs.getString("fid"));
        a.setAccountNumber(rs.getString("fnumber"));
        a.setAccountName(rs.getString("fname"));
        a.setTenantId(rs.getString("ftenantid"));
        a.setDefault("1".equals(rs.getString("fisdefault")));
        a.setEid(rs.getString("feid"));
        a.setAllSourceTypes(rs.getString("fsourcetypes"));
        a.setSsoPlugin(rs.getString("fssoplugin"));
        a.setKeyFile(rs.getString("fkeyfile"));
        a.setDocDomain(rs.getString("fdocdomain"));
        return a;
    }
}
