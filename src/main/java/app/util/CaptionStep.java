package app.util;

/**
 * A runnable whose work is skipped once it has been cancelled.
 */
public abstract class CaptionStep implements Runnable {

    private boolean cancelled = false;

    public final void cancel() {
        cancelled = true;
    }

    /**
     * Cancelling skips runTask only if it happens before run starts; work already inside runTask
     * continues.
     */
    public @Override final void run() {
        if (!cancelled) {
            runTask();
        }
    }

    /* override or extend child implementation */
    public abstract void runTask();
}
