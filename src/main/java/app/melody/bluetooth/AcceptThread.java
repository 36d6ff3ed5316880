/*
 * Runs the listening side of the Bluetooth link: the constructor opens an RFCOMM server socket
 * registered under MelodyService's service name and SPP UUID, and run() loops on accept() until
 * the service reports STATE_CONNECTED or cancel() sets the stop flag. While the service is
 * listening or connecting, each accepted socket is passed to MelodyService.startConnectedThread;
 * in other states it is closed. The state check and the hand-off run under the MelodyService
 * monitor, the same lock its synchronized methods use. cancel() closes the server socket, which
 * also makes a blocked accept() throw.
 */
package app.melody.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

class AcceptThread extends Thread {

    private static String logTag = AcceptThread.class.getSimpleName();

    // The local server socket
    private final BluetoothServerSocket mmServerSocket;
    private final String mSocketType;
    /**
     * Set by cancel() and read once per loop pass in run(), so a pass already blocked in accept()
     * ends only when closing the server socket makes accept() throw.
     */
    private boolean stopped;

    @TargetApi(Build.VERSION_CODES.N)
    public AcceptThread(boolean secure) {

        BluetoothServerSocket tmp = null;
        mSocketType = secure ? "Secure":"Insecure";

        // Create a new listening server socket
        BluetoothAdapter mBta = BluetoothAdapter.getDefaultAdapter();

        try {
            if (secure) {
                tmp = mBta.listenUsingRfcommWithServiceRecord(MelodyService.getInstance().getServiceName(), MelodyService.getInstance().getSppUuid());
            } else {
                tmp = mBta.listenUsingInsecureRfcommWithServiceRecord(MelodyService.getInstance().getServiceName(), MelodyService.getInstance().getSppUuid());
            }
        } catch (IOException e) {
            if (MelodyService.getInstance().isLoggingEnabled()) Log.e(logTag, "Socket Type: " + mSocketType + " listen() failed", e);
        }
        // If listen fails, this stays null; run() then never calls accept() and sleeps one second
        // per pass until it is stopped or the service connects.
        mmServerSocket = tmp;
    }

    synchronized void cancel() {
        stopped = true;
        if (MelodyService.getInstance().isLoggingEnabled()) Log.d(logTag, "Closing " + mSocketType + " server socket");
        try {
            if (mmServerSocket != null) {
                mmServerSocket.close();
            }
        } catch (IOException e) {
            if (MelodyService.getInstance().isLoggingEnabled()) Log.e(logTag, "Socket Type" + mSocketType + " close() of server failed", e);
        }
    }

    public void run() {
        setName("AcceptThread" + mSocketType);

        if (MelodyService.getInstance().isLoggingEnabled()) Log.d(logTag, "BEGIN mAcceptThread" + this);

        // Keep listening until connected or cancelled
        while (MelodyService.getInstance().getState() != BluetoothService.State.STATE_CONNECTED && !stopped) {
            BluetoothSocket socket = null;
            try {
                if (mmServerSocket != null) {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();
                    Log.d(logTag, mSocketType + " socket accepted a connection");
                }
            } catch (IOException e) {

                if (MelodyService.getInstance().isLoggingEnabled()) Log.e(logTag, "Socket Type: " + mSocketType + " - accept() failed", e);
            }

            // No connection accepted: wait and try again
            if (socket == null) {
                try {
                    // The one-second pause keeps a null server socket or repeated accept()
                    // failures from spinning the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {}
                continue;
            }

            // Holding the service lock keeps the state from changing between this read and the
            // hand-off, because connect(), stop() and startConnectedThread lock the same object.
            synchronized (MelodyService.getInstance()) {
                switch (MelodyService.getInstance().getState()) {
                    case STATE_LISTEN:
                    case STATE_CONNECTING:
                        // Situation normal for insecure to spawn connection thread
                        MelodyService.getInstance().startConnectedThread(socket, mSocketType);
                        break;
                    // STATE_NONE means the service was stopped, and STATE_CONNECTED means another
                    // link is already up, so the new socket is not kept.
                    case STATE_NONE:
                    case STATE_CONNECTED:
                        try {
                            Log.w(logTag, "Closing " + mSocketType + " client socket due to wrong state!");
                            // Either not ready or already connected; terminate new socket.
                            socket.close();
                        } catch (IOException e) {
                            if (MelodyService.getInstance().isLoggingEnabled()) Log.e(logTag, "Could not close unwanted socket", e);
                        }
                        break;
                }
            }
        }
        // Reached on every exit from the loop, including after a successful hand-off, so the
        // server socket is closed and no second client can be accepted.
        cancel();
        if (MelodyService.getInstance().isLoggingEnabled()) Log.i(logTag, "END mAcceptThread, socket Type: " + mSocketType);
    }
}
