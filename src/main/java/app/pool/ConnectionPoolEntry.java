/*
 * A pool entry that tracks an absolute expiry time for its connection. The validity given at
 * construction sets a hard limit that later time-to-live updates can shorten but never extend, and
 * isExpired compares a caller-supplied time against the current limit.
 */
package app.pool;

import cz.msebera.android.httpclient.conn.ClientConnectionOperator;
import cz.msebera.android.httpclient.conn.OperatedClientConnection;
import cz.msebera.android.httpclient.conn.routing.HttpRoute;
import cz.msebera.android.httpclient.impl.conn.AbstractPoolEntry;
import cz.msebera.android.httpclient.util.Args;

import java.util.concurrent.TimeUnit;

@Deprecated
public class ConnectionPoolEntry extends AbstractPoolEntry {
    private long updated;
    private final long created;
    private final long expiryTime;
    private long validUntil;

    public ConnectionPoolEntry(ClientConnectionOperator operator, HttpRoute route, long validity, TimeUnit tunit) {
        super(operator, route);
        Args.notNull(route, "HTTP route");
        this.created = System.currentTimeMillis();
        // A validity of zero or less means no hard limit; a validity of 30 SECONDS gives created +
        // 30000 ms.
        this.expiryTime = validity > 0L ? this.created + tunit.toMillis(validity) : Long.MAX_VALUE;
        this.validUntil = this.expiryTime;
    }

    @Override
    protected void shutdownEntry() {
        super.shutdownEntry();
    }

    protected final OperatedClientConnection getConnection() {
        return connection;
    }

    protected final HttpRoute getRoute() {
        return route;
    }

    public boolean isExpired(long now) {
        // The entry counts as expired at exactly validUntil, not only after it.
        return now >= this.validUntil;
    }

    public void updateExpiry(long timeToLive, TimeUnit tunit) {
        this.updated = System.currentTimeMillis();
        long newExpiry = timeToLive > 0L ? this.updated + tunit.toMillis(timeToLive) : Long.MAX_VALUE;
        // Taking the minimum preserves the construction limit. With expiryTime at created + 30000,
        // a TTL of 60 s set 10 s later gives updated + 60000, so validUntil stays at created +
        // 30000.
        this.validUntil = Math.min(this.expiryTime, newExpiry);
    }
}
