package app.pool;

import b7.l_2;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@Deprecated
public abstract class AbstractConnectionPool {
    /**
     * Guarded by lock; a plain HashSet is not thread-safe.
     */
    protected Set<ConnectionPoolEntry> connections;
    protected final Lock lock;

    protected AbstractConnectionPool() {
        new x6.b_2(this.getClass());
        connections = new HashSet<>();
        new l_2();
        lock = new ReentrantLock();
    }
}
