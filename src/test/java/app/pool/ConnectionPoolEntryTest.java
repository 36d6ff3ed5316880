/*
 * Checks when a ConnectionPoolEntry expires: with a 60-second validity, after time-to-live
 * updates, and with zero validity.
 */
package app.pool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.conn.routing.HttpRoute;
import cz.msebera.android.httpclient.impl.conn.DefaultClientConnectionOperator;
import cz.msebera.android.httpclient.impl.conn.SchemeRegistryFactory;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConnectionPoolEntryTest {
    private static ConnectionPoolEntry entry(long validitySeconds) {
        return new ConnectionPoolEntry(new DefaultClientConnectionOperator(SchemeRegistryFactory.createDefault()),
                new HttpRoute(new HttpHost("localhost", 8080)), validitySeconds, TimeUnit.SECONDS);
    }

    @Test
    public void entryExpiresAfterItsValidityAndATimeToLiveOnlyShortensIt() {
        long before = System.currentTimeMillis();
        ConnectionPoolEntry entry = entry(60);
        // Expiry counts from creation. 59 s after a time taken just before creation is still
        // valid; 60 s after a time taken after creation is expired.
        assertFalse(entry.isExpired(before + 59_000));
        assertTrue(entry.isExpired(System.currentTimeMillis() + 60_000));

        // A two-hour time-to-live does not extend the 60-second validity, but a one-second one
        // shortens it.
        entry.updateExpiry(2, TimeUnit.HOURS);
        assertTrue(entry.isExpired(System.currentTimeMillis() + 60_000));
        entry.updateExpiry(1, TimeUnit.SECONDS);
        assertTrue(entry.isExpired(System.currentTimeMillis() + 1_000));
        // A validity of zero means the entry never expires, even at nearly Long.MAX_VALUE.
        assertFalse(entry(0).isExpired(Long.MAX_VALUE - 1));
    }
}
