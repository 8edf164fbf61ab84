// Stand-in for the host platform: a worker pool that can carry the caller's RequestContext to the task.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPool {

    private static Log logger = LogFactory.getLog(ThreadPool.class);

    private final ThreadPoolExecutor executor;

    ThreadPool(String name, int max) {
        AtomicInteger seq = new AtomicInteger();
        executor = new ThreadPoolExecutor(max, max, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable task) {
        executor.execute(() -> run(task));
    }

    /** Runs the task with ctx as the worker's RequestContext. */
    public void execute(Runnable task, RequestContext ctx) {
        executor.execute(() -> {
            RequestContext.set(ctx);
            try {
                run(task);
            } finally {
                RequestContext.set(null);
            }
        });
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            logger.error("task failed", t);
        }
    }
}
