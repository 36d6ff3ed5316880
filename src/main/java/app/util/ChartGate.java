package app.util;

/**
 * Open/close latch for the chart loop: await blocks while the gate is closed. stop ends the loop
 * for good: await returns at once and isStopped becomes true. A new gate is open.
 */
public class ChartGate {
    private boolean opened = true;
    private boolean stopped = false;

    public synchronized void open() {
        opened = true;
        notifyAll();
    }

    public synchronized void close() {
        opened = false;
    }

    public synchronized void await() throws InterruptedException {
        while (!opened && !stopped) {
            wait();
        }
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }
}
