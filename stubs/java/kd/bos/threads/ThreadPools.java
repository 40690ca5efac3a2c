// Stand-in for the host platform: thread pools as a plain executor; awaitAll lets the console host wait for the work started.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pool");
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> PENDING = new ArrayList<>();

    public static void executeOnce(String name, Runnable task) {
        synchronized (PENDING) {
            PENDING.add(POOL.submit(task));
        }
    }

    /** Runs the task on a pool thread that sees a copy of the caller's request context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext rc = RequestContext.get().copy();
        executeOnce(name, () -> {
            RequestContext.set(rc);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }

    /** Waits until every task submitted so far has ended (a failed task is only reported). */
    public static void awaitAll() {
        List<Future<?>> tasks;
        synchronized (PENDING) {
            tasks = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        for (Future<?> f : tasks) {
            try {
                f.get();
            } catch (Exception e) {
                System.err.println("pool task failed: " + e);
            }
        }
    }
}
