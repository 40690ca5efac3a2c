// Stand-in for the host platform: thread pools as plain executors; the console host's tick lets submitted tasks run.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final List<Future<?>> RUNNING = new CopyOnWriteArrayList<>();

    private static final ExecutorService POOL = Executors.newCachedThreadPool(daemonThreads("pool"));

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(Executors.newFixedThreadPool(threads, daemonThreads(name)));
    }

    private static ThreadFactory daemonThreads(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    /** The task run on a pool thread that sees the given request context, and none after it. */
    static <T> Callable<T> withContext(RequestContext rc, Callable<T> task) {
        return () -> {
            RequestContext.set(rc);
            try {
                return task.call();
            } finally {
                RequestContext.set(null);
            }
        };
    }

    static void track(Future<?> task) {
        RUNNING.add(task);
    }

    /** A new console host waits only for the tasks started from then on. */
    public static void forgetStarted() {
        RUNNING.clear();
    }

    /** Runs the task once on a pool thread that sees a copy of the caller's request context. */
    public static void executeOnce(String name, Runnable task) {
        track(POOL.submit(withContext(RequestContext.get().copy(), Executors.callable(task))));
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, task);
    }

    /** Waits up to the given time for the submitted tasks to end (a tick of the console host lets them finish). */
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

    /** Waits until every task submitted so far has ended (a failed task is only reported). */
    public static void awaitAll() {
        for (Future<?> f : RUNNING) {
            try {
                f.get();
            } catch (Exception e) {
                System.err.println("pool task failed: " + e);
            }
            RUNNING.remove(f);
        }
    }

}
