// Stand-in for the host platform: settings of a local memory cache (time to live in seconds, most entries).
package kd.bos.cache;

public class CacheConfigInfo {

    private int timeout;
    private int maxMemSize;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    int getMaxMemSize() {
        return maxMemSize;
    }
}
