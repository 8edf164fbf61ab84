// Stand-in for the host platform: a data center as listed to the login page.
package kd.bos.dc.api.model;

public class AccountVO extends Account {

    private int defaultUserSourceType;
    private String userSourceType;

    public int getDefaultUserSourceType() {
        return defaultUserSourceType;
    }

    public void setDefaultUserSourceType(int defaultUserSourceType) {
        this.defaultUserSourceType = defaultUserSourceType;
    }

    public String getUserSourceType() {
        return userSourceType;
    }

    public void setUserSourceType(String userSourceType) {
        this.userSourceType = userSourceType;
    }
}
