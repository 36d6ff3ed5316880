package app.pool;

import java.util.concurrent.TimeUnit;

import p6.q_2;

@Deprecated
public class ConnectionPoolEntry extends b7.b_2 {
    private long updated;
    private final long created;
    private final long expiryTime;
    private long validUntil;

    public ConnectionPoolEntry(p6.d_2 connection, r6.b_2 route, long validity, TimeUnit tunit) {
        super(connection, route);
        k7.a_2.h(route, "HTTP route");
        this.created = System.currentTimeMillis();
        // A validity of zero or less means the entry never expires by age.
        this.expiryTime = validity > 0L ? this.created + tunit.toMillis(validity) : Long.MAX_VALUE;
        this.validUntil = this.expiryTime;
    }

    @Override
    protected void e() {
        super.e();
    }

    protected final q_2 getConnection() {
        return b;
    }

    protected final r6.b_2 getRoute() {
        return c;
    }

    public boolean isExpired(long now) {
        return now >= this.validUntil;
    }

    public void updateExpiry(long timeToLive, TimeUnit tunit) {
        this.updated = System.currentTimeMillis();
        // A non-positive timeToLive means no new limit; the result never extends past the fixed
        // expiryTime. With 60 s left and a 120 s TTL, it stays at 60 s.
        long newExpiry = timeToLive > 0L ? this.updated + tunit.toMillis(timeToLive) : Long.MAX_VALUE;
        this.validUntil = Math.min(this.expiryTime, newExpiry);
    }
}
