/*
 * Lists the supported database kinds, each with a numeric code, a lowercase type name and two
 * integer ids, one used by login logic and one for KSQL. Static lookups turn a type name or login
 * id into a code, and a code back into a constant, falling back to MySQL whenever nothing matches.
 * Each constant then supplies its JDBC driver class and builds its JDBC URL from host, port and
 * instance, and checkInvalidUrl rejects risky MySQL URLs.
 */
package kd.bos.login.emun;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

public enum MCDBType {
    /* MySQL */
    MYSQL("1", "mysql", 2, 6),
    /* Oracle */
    ORACLE("3", "oracle", 0, 2),
    /* SQL Server */
    SQL_SERVER("6", "sqlserver", 6, 3),
    /* PostgreSql */
    PG("10", "postgresql", 1, 5),
    /* DM */
    DM("11", "dameng", 3, 11),
    /* Gauss */
    GAUSS_100("12", "gauss100", 4, 13),
    /* VastBase */
    VAST_BASE("16", "vastbase", 1, 16),
    ;

    String code;
    String type;
    //用于登录逻辑的兼容
    int type4Login;
    int type4KSQL;

    MCDBType(String code, String type, int type4Login, int type4KSQL) {
        this.code = code;
        this.type = type;
        this.type4Login = type4Login;
        this.type4KSQL = type4KSQL;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public int getType4Login() {
        return type4Login;
    }

    public int getType4KSQL() {
        return type4KSQL;
    }

    /**
     * Empty or unmatched login ids fall back to MySQL's code "1"; a non-numeric id makes parseInt
     * throw NumberFormatException.
     */
    public static String getCode(String type4Login) {
        if (StringUtils.isEmpty(type4Login)) {
            return MYSQL.getCode();
        }

        int loginType = Integer.parseInt(type4Login);
        // PG and VAST_BASE share login id 1, so "1" yields PG's code "10" because PG is declared
        // first, and VAST_BASE is never returned here.
        for (MCDBType value : MCDBType.values()) {
            if (loginType == value.getType4Login()) {
                return value.getCode();
            }
        }

        return MYSQL.getCode();
    }

    /**
     * A non-empty type takes priority over type4Login and must match exactly, including case:
     * "oracle" gives "3", while "Oracle" falls through to MySQL's "1".
     */
    public static String getCode(String type, String type4Login) {
        if (StringUtils.isEmpty(type)) {
            return getCode(type4Login);
        }

        for (MCDBType value : MCDBType.values()) {
            if (type.equals(value.getType())) {
                return value.getCode();
            }
        }

        return MYSQL.getCode();
    }

    /**
     * Unknown codes return MYSQL rather than null, while a null code throws NullPointerException.
     */
    public static MCDBType getByCode(String code) {
        for (MCDBType value : MCDBType.values()) {
            if (code.equals(value.code)) {
                return value;
            }
        }

        return MYSQL;
    }

    public String getDriver() {
        String driver;

        switch (this) {
            case MYSQL:
            default:
                driver = "com.mysql.cj.jdbc.Driver";
                break;

            case ORACLE:
                driver = "oracle.jdbc.driver.OracleDriver";
                break;

            case SQL_SERVER:
                driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                break;

            case DM:
                driver = "dm.jdbc.driver.DmDriver";
                break;

            case GAUSS_100:
                driver = "com.huawei.gauss.jdbc.ZenithDriver";
                break;

            case PG:
            // VastBase reuses the PostgreSQL driver here and the postgresql URL form in getURL.
            case VAST_BASE:
                driver = "org.postgresql.Driver";
                break;
        }

        return driver;
    }

    public String getURL(String ip, int port, String instance) {
        return getURL(getURLs(ip, port), instance);
    }

    public String getURL(String urls, String instance) {
        if (StringUtils.isEmpty(instance)) {
            instance = "";
        }

        String url;

        switch (this) {
            case MYSQL:
            default:
                url = "jdbc:mysql://" + urls + "/" + instance;
                break;

            case ORACLE:
                url = "jdbc:oracle:thin:@" + urls + "/" + instance;
                break;

            case SQL_SERVER:
                url = "jdbc:sqlserver://" + urls + ";DatabaseName=" + instance;
                break;

            case DM:
                url = "jdbc:dm://" + urls + "/" + instance;
                break;

            case GAUSS_100:
                // The Gauss 100 form uses only the host list and leaves out the instance.
                url = "jdbc:zenith:@" + urls;
                break;

            case PG:
            case VAST_BASE:
                url = "jdbc:postgresql://" + urls + "/" + instance;
                break;
        }

        return url;
    }



    /**
     * Only MYSQL is checked; every other type returns without inspecting the URL.
     */
    public void checkInvalidUrl(String url) throws Exception {
        switch (this) {
            case MYSQL:
                // Any query string or key=value host property is rejected outright, so driver
                // parameters cannot be appended.
                if (url.contains("?") || url.contains("=")) {
                    throw new Exception(ResManager.loadKDString("连接串存在参数注入风险", "MCDBType_0", "bos-login"));
                }
                for (String s : MYSQL_BLACK_LIST) {
                    // Both sides are lowercased with a fixed English locale, so any casing of a
                    // listed property is still caught.
                    if (url.toLowerCase(Locale.ENGLISH).contains( s.toLowerCase(Locale.ENGLISH))) {
                        throw new Exception( String.format(ResManager.loadKDString("存在不可用的MySQL驱动参数：%s", "MCDBType_1", "bos-login"),s));
                    }
                }
                break;
            default:
                break;
        }
    }
    private static final String[] MYSQL_BLACK_LIST = {
            "allowLoadLocalInFile"
    };

    /**
     * An ip containing a comma is taken as a ready host list and returned unchanged, ignoring
     * port; "a,b" stays "a,b", while "a" with 3306 becomes "a:3306".
     */
    public static String getURLs(String ip, int port) {
        if (!ip.contains(",")) {
            return String.format("%s:%s", ip, port);
        } else {
            return ip;
        }
    }

}
