// Stand-in for the host platform: connection settings of a database instance.
package kd.bos.dc.api.model;

public class DBInstance {

    private String dbuser;
    private String dbpassword;
    private String dbip;
    private String dbport;
    private String dbtype;
    private String dbInstance;

    public String getDbuser() {
        return dbuser;
    }

    public void setDbuser(String dbuser) {
        this.dbuser = dbuser;
    }

    public String getDbpassword() {
        return dbpassword;
    }

    public void setDbpassword(String dbpassword) {
        this.dbpassword = dbpassword;
    }

    public String getDbip() {
        return dbip;
    }

    public void setDbip(String dbip) {
        this.dbip = dbip;
    }

    public String getDbport() {
        return dbport;
    }

    public void setDbport(String dbport) {
        this.dbport = dbport;
    }

    public String getDbtype() {
        return dbtype;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    public String getDBInsatnce() {
        return dbInstance;
    }

    public void setDBInsatnce(String dbInstance) {
        this.dbInstance = dbInstance;
    }
}
