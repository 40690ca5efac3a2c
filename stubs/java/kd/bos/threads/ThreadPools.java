// Stand-in for the host platform: named thread pools (daemon threads).
package kd.bos.threads;

import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
    }

    /** Runs the task once on a new daemon thread with a copy of the caller's request context. */
    public static void executeOnce(String name, Runnable task) {
        RequestContext rc = RequestContext.get().copy();
        Thread t = new Thread(() -> {
            RequestContext.set(rc);
            task.run();
        }, name);
        t.setDaemon(true);
        t.start();
    }
}
