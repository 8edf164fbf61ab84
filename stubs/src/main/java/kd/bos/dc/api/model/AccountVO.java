// Stand-in for the host platform: a data center as listed to the login page.
package kd.bos.dc.api.model;

public class AccountVO {

    private String accountId;
    private String accountName;
    private String accountNumber;
    private boolean isDefault;
    private int defaultUserSourceType;
    private String userSourceType;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getDefaultUserSourceType() {
        return defaultUserSourceType;
    }

    public void setDefaultUserSourceType(int defaultUserSourceType) {
        this.defaultUserSourceType = defaultUserSourceType;
    }

    public String getUserSourceType() {
        return userSourceType;
    }
}
