// Stand-in for the host platform: a named lock shared by the whole process, taken with a wait limit and held for a lease.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One holder per name at a time. A holder that does not unlock loses the lock when its lease (setting
 * dlock.lease.seconds, default 60) runs out, as a distributed lock would. unlock by a non-holder does nothing.
 */
public class DLock {

    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();
    private static final Object MONITOR = new Object();

    private final String name;
    private volatile long leaseEnd;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    /** Waits up to timeoutMillis for the lock. */
    public boolean tryLock(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMillis);
        synchronized (MONITOR) {
            while (true) {
                long now = System.currentTimeMillis();
                DLock holder = HOLDERS.get(name);
                if (holder == this) {
                    return true;
                }
                if (holder == null || now >= holder.leaseEnd) {
                    leaseEnd = now + Long.getLong("dlock.lease.seconds", 60L) * 1000L;
                    HOLDERS.put(name, this);
                    return true;
                }
                long wait = Math.min(deadline, holder.leaseEnd) - now;
                if (now >= deadline) {
                    return false;
                }
                try {
                    MONITOR.wait(Math.max(1, wait));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public void unlock() {
        synchronized (MONITOR) {
            if (HOLDERS.remove(name, this)) {
                MONITOR.notifyAll();
            }
        }
    }
}
