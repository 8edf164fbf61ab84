// Stand-in for the host platform: creates named worker pools.
package kd.bos.threads;

public class ThreadPools {

    /** Up to max daemon threads (idle ones end after 60 s); tasks beyond that wait in a queue. core is not kept alive. */
    public static ThreadPool newCachedThreadPool(String name, int core, int max) {
        return new ThreadPool(name, Math.max(1, Math.max(core, max)));
    }
}
