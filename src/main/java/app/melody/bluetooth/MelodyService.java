package app.melody.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.util.Log2;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A process-wide singleton that keeps at most one accept, one connect and one connected thread. It
 * listens with a secure accept thread and connects out with an insecure-named ConnectThread.
 */
public class MelodyService extends BluetoothService {

    // Name for the SDP record when creating server socket
    private static String serviceName = "MelodySppService";

    // Serial Port Profile UUID
    private static UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static MelodyService instance = new MelodyService();

    // Member fields
    private BluetoothService.State state;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    private final CopyOnWriteArrayList<ServiceListener> listeners;

    private MelodyService() {
        listeners = new CopyOnWriteArrayList<>();
        state = BluetoothService.State.STATE_NONE;

        Log2.verbose("MelodyService", "Initialising Melody Libs v13");
    }

    public static MelodyService getInstance() {
        return instance;
    }

    /**
     * Set the current state of the connection
     *
     * @param state the new connection state
     */
    private synchronized void setState(BluetoothService.State state) {
        Log2.verbose("MelodyService", "setState() " + this.state + " -> " + state);
        // This runs under the service lock, so listener callbacks must not block on threads
        // waiting for that lock.
        if (this.state != state) {
            this.state = state;
            for (ServiceListener l : listeners) {
                l.onStateChanged(state);
            }
        }
    }


    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device The BluetoothDevice to connect
     */
    public synchronized void connect(BluetoothDevice device) {
        Log2.verbose("MelodyService", "-- connect() " + device);

        // Requests made while connecting or connected are ignored rather than queued.
        if (state == BluetoothService.State.STATE_CONNECTED) {
            // already connected
            return;
        } else if (state == BluetoothService.State.STATE_CONNECTING) {
            // already connecting
            return;
        }

        // Cancel the thread listening for incoming connections
        if (acceptThread != null) {
            // The accept thread is cancelled so an incoming connection cannot race the outgoing
            // one.
            acceptThread.cancel();
            acceptThread = null;
        }

        // Start the thread to connect with the given device
        this.connectThread = new ConnectThread(device, false);
        this.connectThread.start();
        setState(BluetoothService.State.STATE_CONNECTING);
    }

    /**
     * Return the current connection state.
     */
    public synchronized BluetoothService.State getState() {
        return this.state;
    }

    @Override
    public void addListener(ServiceListener l) {
        Log2.verbose("MelodyService", "-- regiserListener() " + l);
        if (l != null && !listeners.contains(l)) {
            this.listeners.add(l);
        }
    }

    @Override
    public synchronized void start() {
        Log2.verbose("MelodyService", "-- start()");

        // start only works from STATE_NONE with no accept thread. Callers that restart listening
        // set STATE_NONE first.
        if (this.state != BluetoothService.State.STATE_NONE) {
            Log2.error("MelodyService", "start() called in an incorrect state " + this.state);
            return;
        }

        if (this.acceptThread != null) {
            Log2.error("MelodyService", "start() called while a SecureAcceptThread is active!");
            return;
        }


        // Start the thread to listen on a BluetoothServerSocket
        this.acceptThread = new AcceptThread(true);


        this.acceptThread.start();
        setState(BluetoothService.State.STATE_LISTEN);
    }


    /**
     * Stop all threads
     */
    public synchronized void stop() {
        Log2.verbose("MelodyService", "-- stop()");
        // Every thread is cancelled and dropped before the state becomes STATE_NONE, so start can
        // run again afterwards.
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        if (this.acceptThread != null) {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }

        setState(BluetoothService.State.STATE_NONE);
    }

    @Override
    public void removeListener(ServiceListener l) {
        Log2.verbose("MelodyService", "-- unregisterListener()" + l);
        if (l != null) {
            this.listeners.remove(l);
        }
    }

    /**
     * Always returns true, so every isLoggingEnabled() guard logs.
     */
    boolean isLoggingEnabled() {
        return true;
    }

    public String getServiceName() {
        return serviceName;
    }

    public UUID getSppUuid() {
        return sppUuid;
    }

    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    protected void connectionFailed() {
        // The state must be STATE_NONE before start, or start refuses. connect already dropped
        // the accept thread.
        setState(BluetoothService.State.STATE_NONE);
        for (ServiceListener l : listeners) {
            l.onConnectionFailed();
        }
        // Start the service over to restart listening mode
        MelodyService.getInstance().start();
    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    protected void connectionLost() {
        Log2.verbose("MelodyService", "++ onConnectionLost()");

        // This is called from the ConnectedThread's own run(). Cancelling here closes its socket
        // and sets its cancelled flag.
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        for (ServiceListener l : listeners) {
            l.onConnectionLost();
        }

        // STATE_NONE comes after the listeners are told, so they see the loss while still in
        // STATE_CONNECTED. startConnectedThread already dropped the accept thread, so start can
        // proceed.
        setState(BluetoothService.State.STATE_NONE);
        // Start the service over to restart listening mode
        MelodyService.getInstance().start();
    }

    void clearConnectThread() {
        connectThread = null;
    }

    /**
     * Not synchronized; it runs on the reading thread for every chunk, over the listeners as they
     * were when it began.
     */
    protected void notifyDataRead(byte[] buffer, int bytes) {
        for (ServiceListener l : listeners) {
            l.onDataRead(buffer, bytes);
        }

    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket   The BluetoothSocket on which the connection was made
     * @param typeName The socket type ("Secure" or "Insecure")
     */
    synchronized void startConnectedThread(BluetoothSocket socket, String typeName) {
        Log2.info("MelodyService", "++ startConnectedThread() " + typeName);

        // Drop the thread that completed the connection
        connectThread = null;

        // Drop the accept thread because we only want to connect to one device
        acceptThread = null;

        // A second hand-off is refused while a ConnectedThread exists.
        if (connectedThread == null) {
            // Start the thread to manage the connection and perform transmissions
            connectedThread = new ConnectedThread(socket, typeName);
            connectedThread.start();
            // The state becomes STATE_CONNECTED only after the reader has started, and listeners
            // are told of the device after that.
            setState(BluetoothService.State.STATE_CONNECTED);

            // Notify Listeners
            for (ServiceListener l : listeners) {
                l.onDeviceConnected(socket.getRemoteDevice().getName());
            }
        } else {
            Log2.error("MelodyService", "ConnectedThread already started, exiting!");
        }
    }

}
