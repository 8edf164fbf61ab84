// Stand-in for the host platform: JDBC connections to a data center's database (the embedded H2 database) or to the
// database that the settings name.
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import kd.bos.db.HostDB;
import kd.bos.dc.api.model.Account;

/**
 * All data centers share the one embedded database, so a data center's settings only name it; settings of another
 * database (driverClassName, url, user, password: the management console's) connect to that one. The caller closes
 * the connection.
 */
public class MCDBUtil {

    public static Connection getConnection(Properties dbProperties) throws ClassNotFoundException, SQLException {
        String url = dbProperties.getProperty("url");
        if (HostDB.url().equals(url)) {
            return HostDB.getConnection();
        }
        Class.forName(dbProperties.getProperty("driverClassName"));
        return DriverManager.getConnection(url, dbProperties);
    }

    public static Connection getConnection(Account account, Properties dbProperties)
            throws ClassNotFoundException, SQLException {
        return HostDB.getConnection();
    }
}
