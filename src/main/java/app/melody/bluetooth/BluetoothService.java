package app.melody.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth connection service whose state changes and data are reported to registered
 * listeners.
 */
public abstract class BluetoothService {
    public abstract void connect(BluetoothDevice device);

    public abstract State getState();

    public abstract void addListener(ServiceListener serviceListener);

    public abstract void start();

    public abstract void stop();

    /**
     * Receives data and connection events from the service
     */
    public interface ServiceListener {
        /**
         * Only the first `bytes` bytes of the buffer are valid, and the buffer may be overwritten
         * after this returns.
         */
        abstract void onDataRead(byte[] buffer, int bytes);

        abstract void onStateChanged(BluetoothService.State state);

        abstract void onConnectionFailed();

        abstract void onConnectionLost();

        abstract void onDeviceConnected(String remoteDeviceName);
    }

    public abstract void removeListener(ServiceListener mBtServiceListener);

    /**
     * The service starts in STATE_NONE. Listeners are told only when the state actually changes.
     */
    public enum State {
        // Constants that indicate the current connection state
        STATE_NONE,       // we're doing nothing
        STATE_LISTEN,     // now listening for incoming connections
        STATE_CONNECTING, // now initiating an outgoing connection
        STATE_CONNECTED  // now connected to a remote device
    }

}
