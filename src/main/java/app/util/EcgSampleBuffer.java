/*
 * Holds incoming ECGData samples in one list shared across threads, guarding each change and size
 * read with a lock on that list. Callers append batches, fetch the list (which trims it to the
 * newest 10000), and poll its size through two weak-signal checks; the recent check keeps a
 * baseline count that getSamples shifts back when it trims.
 */
package app.util;

import com.brilerio.qtecg.file.ECGData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EcgSampleBuffer {
    private final List<ECGData> samples = new ArrayList<>();
    /**
     * Size seen by the last syncSize call, which getSyncedSize reads without taking the lock.
     */
    private AtomicInteger syncedSize = new AtomicInteger(0);
    private static final String summaryTag = EcgSampleBuffer.class.getSimpleName() + ".Summary";
    /**
     * Sample count when isWeakSignalRecent last saw enough growth; clearSamples sets it back to 0.
     */
    private int lastCount;
    private int sampleCount;
    public EcgSampleBuffer() {}

    public void addSamples(List<ECGData> srcSamples) {
        synchronized (samples) {
            samples.addAll(srcSamples);
        }
    }

    public void clearSamples() {
        synchronized (samples) {
            samples.clear();
            lastCount = 0;
            sampleCount = 0;
        }
    }

    public List<ECGData> getSamples() {
        // Trim the buffer in place to its newest 10000 samples, under the lock that addSamples takes;
        // the baseline of the recent-window check moves back by as many as were dropped.
        synchronized (samples) {
            if (samples.size() > 10000) {
                int size = samples.size();
                size -= 10000;
                samples.subList(0, size).clear();
                lastCount -= size;
            }
            // The list itself is returned, not a copy.
            return samples;
        }
    }

    public boolean isWeakSignal() {
        sampleCount = 0;
        if (samples != null) {
            sampleCount = syncSize();
        }
        final boolean isWeak = sampleCount < 13000;
        Log2.verbose(summaryTag, isWeak + ".isWeakSignal:" + sampleCount);
        return isWeak;
    }

    public  boolean isWeakSignalRecent() {
        sampleCount = 0;
        if (samples != null) {
            sampleCount = syncSize();
        }
        // Returns true unless at least 1860 samples arrived since the baseline: with last 5000 and
        // current 6900 the delta is 1900, so it returns false and the baseline becomes 6900; at
        // 6000 it returns true and the baseline stays at 5000.
        final int delta = sampleCount - lastCount;
        Log2.verbose(summaryTag, ".isWeakSignalEveryTwoSecs:" + delta + ", current:" + sampleCount + ", last:" + lastCount);
        if (sampleCount - lastCount >= 1860) {
            lastCount = sampleCount;
            return false;
        }
        Log2.verbose(summaryTag, "true.isWeakSignal:");
        return true;
    }

    public int syncSize() {
        // Locks on the sample list, as every method that changes it does.
        synchronized (samples) {
            int result = samples.size();
            syncedSize.set(result);
            return result;
        }
    }

    public int getSyncedSize() {
        return syncedSize.get();
    }
}
