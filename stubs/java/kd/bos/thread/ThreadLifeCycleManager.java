// Stand-in for the host platform: marks the start and end of work on a pooled thread (nothing to do here).
package kd.bos.thread;

public class ThreadLifeCycleManager {
    public static void start() {
    }

    public static void end() {
    }
}
