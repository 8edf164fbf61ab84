package kd.bos.share;

/**
 * A share record (entity bos_svc_share): the shared url, its name, share and expiry times (epoch
 * milliseconds) and the share context text.
 */
public class BaseShare {

    private String url;
    private String name;
    private long expireTime;
    private long shareTime;
    private String context;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getShareTime() {
        return shareTime;
    }

    public void setShareTime(long shareTime) {
        this.shareTime = shareTime;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
