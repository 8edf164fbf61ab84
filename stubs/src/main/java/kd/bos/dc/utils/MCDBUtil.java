// Stand-in for the host platform: JDBC connections to a data center's database (the embedded H2 database).
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import kd.bos.db.HostDB;
import kd.bos.dc.api.model.Account;

/**
 * All data centers and the management center share the one embedded database, so the settings passed in only
 * name it; the caller closes the connection.
 */
public class MCDBUtil {

    public static Connection getConnection(Properties dbProperties) throws ClassNotFoundException, SQLException {
        return HostDB.getConnection();
    }

    public static Connection getConnection(Account account, Properties dbProperties)
            throws ClassNotFoundException, SQLException {
        return HostDB.getConnection();
    }
}
