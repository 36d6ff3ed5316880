/*
 * Base for a deprecated connection pool that sets up an empty set of pool entries and a reentrant
 * lock that subclasses can use to guard access to that set.
 */
package app.pool;

import cz.msebera.android.httpclient.extras.HttpClientAndroidLog;
import cz.msebera.android.httpclient.impl.conn.IdleConnectionHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@Deprecated
public abstract class AbstractConnectionPool {
    protected Set<ConnectionPoolEntry> connections;
    protected final Lock lock;

    protected AbstractConnectionPool() {
        new HttpClientAndroidLog(this.getClass());
        connections = new HashSet<>();
        new IdleConnectionHandler();
        lock = new ReentrantLock();
    }
}
