// Stand-in for the host platform: a named thread pool, a plain executor.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    /** Runs the task with a copy of the caller's request context, as submit does. */
    public void execute(Runnable task) {
        submit(java.util.concurrent.Executors.callable(task));
    }

    /** Runs the task with the given request context; the caller may wait on the result. */
    public <T> java.util.concurrent.Future<T> submit(java.util.concurrent.Callable<T> task, kd.bos.context.RequestContext rc) {
        java.util.concurrent.Future<T> f = executor.submit(ThreadPools.withContext(rc, task));
        ThreadPools.track(f);
        return f;
    }

    /** Runs the task with a copy of the caller's request context. */
    public <T> java.util.concurrent.Future<T> submit(java.util.concurrent.Callable<T> task) {
        return submit(task, kd.bos.context.RequestContext.get().copy());
    }
}
