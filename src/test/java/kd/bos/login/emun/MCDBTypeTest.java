/*
 * Checks how each database type builds its JDBC URL from host, port and database name, and that
 * MySQL URLs carrying driver parameters after "?" or ";" are refused, while a query suffix on an
 * Oracle URL is accepted without an exception.
 */
package kd.bos.login.emun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MCDBTypeTest {

    @Test
    void jdbcUrlsFollowEachDatabaseType() {
        assertEquals("jdbc:mysql://db1:3306/ierp", MCDBType.MYSQL.getURL("db1", 3306, "ierp"));
        assertEquals("jdbc:sqlserver://db1:1433;DatabaseName=ierp", MCDBType.SQL_SERVER.getURL("db1", 1433, "ierp"));
        // For GAUSS_100 the database name is left out of the URL, so only host and port appear.
        assertEquals("jdbc:zenith:@db1:1888", MCDBType.GAUSS_100.getURL("db1", 1888, "ierp"));
        // several hosts are taken as they are, without the port
        assertEquals("jdbc:postgresql://db1:5432,db2:5432/", MCDBType.PG.getURL("db1:5432,db2:5432", 5432, null));
    }

    @Test
    void mysqlUrlWithDriverParametersIsRefused() throws Exception {
        assertThrows(Exception.class, () -> MCDBType.MYSQL.checkInvalidUrl("jdbc:mysql://db1:3306/ierp?useSSL=false"));
        assertThrows(Exception.class, () -> MCDBType.MYSQL.checkInvalidUrl("jdbc:mysql://db1:3306/ierp;AllowLoadLocalInfile=true"));
        MCDBType.ORACLE.checkInvalidUrl("jdbc:oracle:thin:@db1:1521/ierp?x=1");
    }
}
