// Stand-in for the host platform: a data center (account) of a tenant, as registered in the host table t_host_account.
package kd.bos.dc.api.model;

public class Account {

    private String accountId;
    private String accountName;
    private String accountNumber;
    private String tenantId;
    private boolean isDefault;
    private String eid;
    private String allSourceTypes;
    private String ssoPlugin;
    private String keyFile;
    private String docDomain;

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

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /** Enterprise id on the IM platform. */
    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    /** Comma list of the user source types this data center admits (codes of AccountType, e.g. "2,3"). */
    public String getAllSourceTypes() {
        return allSourceTypes;
    }

    public void setAllSourceTypes(String allSourceTypes) {
        this.allSourceTypes = allSourceTypes;
    }

    /** The same source types in the output form "[2,3]". */
    public String getUserSourceTypeOutput() {
        return "[" + (allSourceTypes == null ? "" : allSourceTypes.replace(" ", "")) + "]";
    }

    public String getSsoPlugin() {
        return ssoPlugin;
    }

    public void setSsoPlugin(String ssoPlugin) {
        this.ssoPlugin = ssoPlugin;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getDocDomain() {
        return docDomain;
    }

    public void setDocDomain(String docDomain) {
        this.docDomain = docDomain;
    }
}
