/*
 * Wraps a pool entry as a connection bound to a ThreadSafeClientConnManager. The overrides only
 * delegate to the base adapter, exposing detach, the manager and the pool entry to this package.
 */
package app.pool;

import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.impl.conn.AbstractPoolEntry;
import cz.msebera.android.httpclient.impl.conn.AbstractPooledConnAdapter;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;

@Deprecated
public class PooledConnection extends AbstractPooledConnAdapter {
    /**
     * markReusable() is called on the freshly built connection before it is returned to a caller.
     */
    protected PooledConnection(ThreadSafeClientConnManager pool, AbstractPoolEntry entry) {
        super(pool, entry);
        this.markReusable();
    }

    @Override
    protected void detach() {
        super.detach();
    }

    @Override
    protected ClientConnectionManager getManager() {
        return super.getManager();
    }

    @Override
    protected AbstractPoolEntry getPoolEntry() {
        return super.getPoolEntry();
    }
}
