package kd.bos.login.thirdapps;

/**
 * A third-party (open API) app of a data center: number is the app id callers log in with,
 * syspwd the stored app secret.
 */
public class Open3rdapps {

    private long id;
    private String number;
    private String name;
    private String syspwd;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSyspwd() {
        return syspwd;
    }

    public void setSyspwd(String syspwd) {
        this.syspwd = syspwd;
    }
}
