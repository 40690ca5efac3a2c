// Stand-in for the host platform: a named lock, here a process-wide reentrant lock.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    private int held;

    private DLock(String name) {
        lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
    }

    public static DLock createReentrant(String name) {
        return new DLock(name);
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public void lock() {
        lock.lock();
        held++;
    }

    public boolean tryLock() {
        if (lock.tryLock()) {
            held++;
            return true;
        }
        return false;
    }

    public void unlock() {
        if (held > 0) {
            held--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (held > 0) {
            unlock();
        }
    }
}
