package app.melody.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.util.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Reads the connected socket until cancelled or a read fails, passing each chunk to MelodyService
 * on this thread.
 */
class ConnectedThread extends Thread {
    private static final String logTag = ConnectedThread.class.getSimpleName();

    // The connected socket
    private BluetoothSocket socket;
    private volatile boolean cancelled;

    public ConnectedThread(BluetoothSocket s, String typeName) {
        if (MelodyService.getInstance().isLoggingEnabled()) Log.d(logTag, "Created " + typeName + " ConnectedThread");
        socket = s;
    }

    synchronized void cancel() {
        cancelled = true;
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            if (MelodyService.getInstance().isLoggingEnabled()) Log.e(logTag, "close() of connect socket failed", e);
        }
    }

    @Override
    public void run() {
        if (MelodyService.getInstance().isLoggingEnabled()) Log.i(logTag, "BEGIN mConnectedThread");
        InputStream tmpIn = null;

        try {
            if (socket != null) {
                tmpIn = socket.getInputStream();
            } else {
                cancel();
                Log2.verbose(logTag, "null mSocket. Couldn't get input stream, exiting...");
                return;
            }
        } catch (IOException e) {
            if (MelodyService.getInstance().isLoggingEnabled()) Log.e(logTag, "Couldn't get input stream, exiting...", e);
            return;
        }

        // Both null paths cancel before returning, so the socket is closed.
        if (tmpIn == null) {
            cancel();
            Log2.verbose(logTag, "null mmInStream. Couldn't get input stream, exiting...");
            return;
        }

        byte[] buffer = new byte[1024];  // buffer store for the stream
        int bytes; // bytes returned from read()
        Date start = new Date();
        int count = 0;

        // Keep listening to the InputStream until an exception occurs
        while (!cancelled) {
            try {

                // Log the read count every ten seconds
                if (new Date().getTime() - start.getTime() > 10000) {
                    start = new Date();
                    Log2.verbose(logTag,"tenSecondCount: " + count);
                    count = 0;
                }

                // Read from the InputStream
                bytes = tmpIn.read(buffer);
                // Counts whole 26-byte units per read; for example, 78 bytes adds 3 and 25 bytes
                // adds 0.
                count += (bytes/26);

                // The same buffer is reused for every read. Listeners must copy the first `bytes`
                // bytes before returning.
                MelodyService.getInstance().notifyDataRead(buffer, bytes);

            } catch (IOException e) {
                if (MelodyService.getInstance().isLoggingEnabled()) Log.e(logTag, "read() failed: ", e);
                // A read failing after cancel() is the socket closed by a stop, not a lost link.
                // Otherwise the service cancels this thread and restarts listening, so the cancel()
                // after the loop finds the socket already null.
                if (!cancelled) {
                    MelodyService.getInstance().connectionLost();
                }

                break;
            }
        }
        cancel();

        if (MelodyService.getInstance().isLoggingEnabled()) Log.i(logTag, "END mConnectedThread");
    }
}
