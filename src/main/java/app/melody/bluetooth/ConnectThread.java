/*
 * Makes an outgoing RFCOMM connection to one remote device on a worker thread, trying up to three
 * sockets in turn: an insecure socket for the SPP UUID, then a socket opened by reflection on
 * channel 1, then a secure socket for the SPP UUID. The SocketWrapper types let whichever attempt
 * is current sit in one field, so cancel() can close it. On success the BluetoothSocket goes to
 * MelodyService.startConnectedThread; on failure the socket is closed and
 * MelodyService.connectionFailed() puts the service back into listening.
 */
package app.melody.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;

@SuppressWarnings("WeakerAccess")
class ConnectThread extends Thread {
    private static final String logTag = ConnectThread.class.getSimpleName();

    private SocketWrapper socket;
    private final BluetoothDevice device;
    private final String typeName;

    @TargetApi(Build.VERSION_CODES.N)
    public ConnectThread(BluetoothDevice device, boolean secure) {
        // The secure flag only sets the name used in logs and passed to the service; the first
        // attempt in run() uses an insecure socket either way.
        typeName = secure ? "Secure" : "Insecure";
        this.device = device;
    }

    /**
     * Nulling the field after closing makes a repeated call do nothing until run() stores a new
     * wrapper.
     */
    synchronized void cancel() {
        if (MelodyService.getInstance().isLoggingEnabled()) Log.d(logTag, "Closing " + typeName + " socket");
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException ex) { ex.printStackTrace(); }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @SuppressLint("MissingPermission")
    public void run() {
        boolean connected = false;
        if (MelodyService.getInstance().isLoggingEnabled()) Log.i(logTag, "BEGIN mConnectThread SocketType:" + typeName);
        setName("ConnectThread" + typeName);

        // Cancel discovery before connecting
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        try {
            this.socket = new RfcommSocketWrapper(device.createInsecureRfcommSocketToServiceRecord(MelodyService.getInstance().getSppUuid()));
            this.socket.connect();
            connected = true;
        } catch (IOException connectError) {
            Log.e(logTag, typeName + " connection failed", connectError);
            try {
                // Builds the channel-1 socket from the device of the failed socket; if the first
                // factory call threw before this.socket was set, getSocket() is called on null and
                // the NullPointerException branch below catches it.
                this.socket = new FallbackSocketWrapper(this.socket.getSocket());
                this.socket.connect();
                connected = true;
            } catch (FallbackException e) {
                // Reflection failed, so connected stays false and the thread reports a failed
                // connection without trying the secure socket.
                Log.w("BT", "Could not initialize FallbackBluetoothSocket classes.", connectError);
            } catch (IOException e) {
                Log.w("BT", "Fallback failed. Cancelling.", e);
                // Closes the fallback wrapper, which closes both the channel-1 socket and the
                // insecure socket it was built from, before the secure attempt replaces
                // this.socket.
                cancel();
                try {
                    // Last attempt with a secure RFCOMM socket
                    this.socket = new RfcommSocketWrapper(device.createRfcommSocketToServiceRecord(MelodyService.getInstance().getSppUuid()));
                    this.socket.connect();
                    connected = true;
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            } catch (NullPointerException e) {
                Log.w("BT", "Could not initialize FallbackBluetoothSocket classes.", e);
            }
        } catch (NoSuchMethodError er) { Log.w(logTag,er);
        try {
            this.socket = new RfcommSocketWrapper(device.createRfcommSocketToServiceRecord(MelodyService.getInstance().getSppUuid()));
            this.socket.connect();
            connected = true;
        } catch (IOException e) {
            e.printStackTrace();
        }}

        // connected is set only right after a connect() returns, so this.socket holds the socket
        // that actually connected.
        if (connected) {
            // Start the connection thread
            MelodyService.getInstance().startConnectedThread(this.socket.getSocket(), typeName);
            MelodyService.getInstance().clearConnectThread();
        } else {
            cancel();
            MelodyService.getInstance().connectionFailed();
        }
        if(MelodyService.getInstance().isLoggingEnabled()) Log.i(logTag, "END mConnectThread SocketType:" + typeName);
    }

    public interface SocketWrapper {
        void connect() throws IOException;

        BluetoothSocket getSocket();

        void close() throws IOException;
    }

    public static class RfcommSocketWrapper implements SocketWrapper {

        private final BluetoothSocket socket;

        public RfcommSocketWrapper(BluetoothSocket tmp) {
            this.socket = tmp;
        }

        @Override
        public void connect() throws IOException {
            socket.connect();
        }

        @Override
        public BluetoothSocket getSocket() {
            return socket;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * An inner (non-static) class, so it needs a ConnectThread instance. connect() and getSocket()
     * act only on the reflected socket; close() also closes the socket it was built from.
     */
    public class FallbackSocketWrapper extends RfcommSocketWrapper {

        private BluetoothSocket fallbackSocket;

        /**
         * Every reflection error, such as a missing createRfcommSocket method or a failed invoke,
         * becomes a FallbackException, so run() can tell it apart from a failed connect().
         */
        public FallbackSocketWrapper(BluetoothSocket socket) throws FallbackException {
            super(socket);
            try {
                Class<?> cls = socket.getRemoteDevice().getClass();
                Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};

                // Hidden API: open an RFCOMM socket directly on channel 1
                Method m = cls.getMethod("createRfcommSocket", paramTypes);
                Object[] params = new Object[]{1};

                fallbackSocket = (BluetoothSocket) m.invoke(socket.getRemoteDevice(), params);
            } catch (Exception e) {
                throw new FallbackException(e);
            }

        }

        @Override
        public void connect() throws IOException {
            fallbackSocket.connect();
        }

        @Override
        public BluetoothSocket getSocket() {
            return fallbackSocket;
        }

        @Override
        public void close() throws IOException {
            fallbackSocket.close();
            super.close();
        }
    }

    public static class FallbackException extends Exception {
        public FallbackException(Exception e) {
            super(e);
        }
    }
}
