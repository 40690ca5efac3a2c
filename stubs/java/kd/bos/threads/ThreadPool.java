// Stand-in for the host platform: a thread pool; a task runs with the request context it was given.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext rc) {
        return executor.submit(() -> {
            RequestContext.set(rc);
            try {
                return task.call();
            } finally {
                RequestContext.set(null);
            }
        });
    }

    public void execute(Runnable task, RequestContext rc) {
        submit(() -> {
            task.run();
            return null;
        }, rc);
    }
}
