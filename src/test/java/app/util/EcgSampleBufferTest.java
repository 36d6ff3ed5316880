/*
 * Exercises EcgSampleBuffer three ways. A reader thread adds batches while the test thread reads,
 * syncs and clears. Trimming is checked by the count that is kept and by the trimmed sample
 * becoming collectable. The weak-signal flag is checked after a trim. Batches are one dummy
 * ECGData repeated, since only counts and identity matter.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.brilerio.qtecg.file.ECGData;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** The recording's samples: taken on the reader's thread, trimmed to a 10 s window, checked for a weak signal. */
public class EcgSampleBufferTest {
    /**
     * nCopies repeats the single new ECGData count times in an unmodifiable list, so batches of
     * thousands cost almost nothing to build.
     */
    private static List<ECGData> samples(int count) {
        return Collections.nCopies(count, new ECGData());
    }

    @Test
    public void samplesArrivingWhileTheScreenTrimsAndClearsStayWhole() throws Exception {
        EcgSampleBuffer buffer = new EcgSampleBuffer();
        // An exception thrown on the reader thread would not fail the test by itself, so it is
        // kept here and asserted after join.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            try {
                for (int i = 0; i < 3000; i++) {
                    buffer.addSamples(samples(500));
                }
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        reader.start();
        // The test thread keeps reading, syncing and clearing for as long as the reader adds, and
        // it stops early once the reader has failed.
        while (reader.isAlive() && failure.get() == null) {
            buffer.getSamples();
            buffer.syncSize();
            buffer.clearSamples();
        }
        reader.join();
        assertNull(failure.get());
        assertFalse(buffer.getSamples().contains(null));
    }

    @Test
    public void trimmedSamplesAreLetGo() throws Exception {
        EcgSampleBuffer buffer = new EcgSampleBuffer();
        ECGData oldest = new ECGData();
        WeakReference<ECGData> dropped = new WeakReference<>(oldest);
        buffer.addSamples(Collections.singletonList(oldest));
        oldest = null;
        // 1 + 10001 samples go in and 10000 stay, so the first one added, the only distinct
        // instance, is among those dropped.
        buffer.addSamples(samples(10001));
        assertEquals(10000, buffer.getSamples().size());
        // System.gc is only a request, so it is retried up to 50 times, 10 ms apart, until the
        // weak reference clears.
        for (int i = 0; i < 50 && dropped.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(dropped.get());
    }

    @Test
    public void freshSamplesAfterATrimAreNoWeakSignal() {
        EcgSampleBuffer buffer = new EcgSampleBuffer();
        buffer.addSamples(samples(12000));
        assertFalse(buffer.isWeakSignalRecent());
        buffer.getSamples();
        buffer.addSamples(samples(2000));
        assertFalse(buffer.isWeakSignalRecent());
    }
}
