// Stand-in for the host platform: thread pools; the console host's tick lets submitted tasks run.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    private static final List<Future<?>> RUNNING = new CopyOnWriteArrayList<>();

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
    }

    static void track(Future<?> task) {
        RUNNING.add(task);
    }

    /** Waits up to the given time for the submitted tasks to end (one tick of the console host). */
    public static void awaitIdle(long millis) {
        long end = System.currentTimeMillis() + millis;
        for (Future<?> f : RUNNING) {
            try {
                f.get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // still running or failed: the tick goes on
            }
            if (f.isDone()) {
                RUNNING.remove(f);
            }
        }
    }

    /** Runs the task once on a new daemon thread with a copy of the caller's request context. */
    public static void executeOnce(String name, Runnable task) {
        kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get().copy();
        Thread t = new Thread(() -> {
            kd.bos.context.RequestContext.set(rc);
            task.run();
        }, name);
        t.setDaemon(true);
        t.start();
    }
}
