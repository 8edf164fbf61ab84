// Stand-in for the host platform: availability policy of a distributed cache (one in-process store here).
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean failover;
    private final boolean failsafe;

    public DistributeCacheHAPolicy(boolean failover, boolean failsafe) {
        this.failover = failover;
        this.failsafe = failsafe;
    }

    @Override
    public String toString() {
        return "failover=" + failover + ", failsafe=" + failsafe;
    }
}
