package kd.bos.share;

/**
 * What a kdshare.do link opens: the form, the data center, and the user whose rights and
 * language the anonymous visitor borrows.
 */
public class ShareInfo {

    private String shareUserId;
    private String accountId;
    private String formId;
    private String langName;

    public String getShareUserId() {
        return shareUserId;
    }

    public void setShareUserId(String shareUserId) {
        this.shareUserId = shareUserId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getLangName() {
        return langName;
    }

    public void setLangName(String langName) {
        this.langName = langName;
    }
}
