/*
 * BLE implementation of BluetoothConnector that forwards each command to a bound
 * BluetoothLeService. bindService starts the binding, and when onServiceConnected fires, the
 * service is initialized and connected to the address set earlier through setAddress. setAddress
 * must therefore come before bindService. Every command does nothing, or returns false, while the
 * service reference is null: before the connection arrives, after unbindService, and after the
 * service is lost.
 */
package com.brilerio.qtecg.bluetooth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.util.Log2;

public class BluetoothLeConnector extends BluetoothConnector {

    private static final String TAG = "a";

    private BluetoothLeService service;

    /**
     * True only after a bind request succeeds, so unbindService unbinds once and never unbinds a
     * failed bind.
     */
    private boolean bound;
    private final ServiceConnection serviceConnection;

    public BluetoothLeConnector(Activity activity) {
        super(activity);
        bound = false;
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentname, IBinder binder) {
                Log2.warn(TAG, "onServiceConnected");
                // This cast relies on the service running in the same process and returning its
                // LocalBinder from onBind.
                service = ((BluetoothLeService.LocalBinder) binder).getService();
                if (!service.initialize()) {
                    Log2.debug(TAG, "Unable to initialize Bluetooth");
                }
                // connect is tried even when initialize fails. In that case it returns false
                // because the adapter is still null, and a null address also gives false.
                boolean result = service.connect(address);
                Log2.warn(TAG, "onServiceConnected.connect " + address + ", result:" + result);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname) {
                Log2.warn(TAG, "onServiceDisconnected");
                service = null;
            }
        };
    }

    @Override
    public boolean bindService() {
        Log2.warn(TAG, "bindService");

        Intent intent = new Intent(activity, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The result only says whether
        // the bind was requested; the service object arrives later in onServiceConnected.
        bound = activity.bindService(intent, serviceConnection, activity.BIND_AUTO_CREATE);
        return bound;
    }

    @Override
    public void close() {
        if (service != null) {
            service.closeGatt();
        }
    }

    @Override
    public void disconnect() {
        Log2.warn(TAG, "disconnect");
        if (service != null) {
            service.disconnect();
        }
    }

    /**
     * Once the services are found, subscribes to the status and asks for the address of the serial
     * link, whose reply leads to that link. Both block for over a second, so they run on a worker
     * thread.
     */
    @Override
    public void discoverServices() {
        new Thread(() -> {
            subscribeStatus();
            readMacAddress();
        }).start();
    }

    /**
     * The GATT link, not the serial one.
     */
    @Override
    public boolean isConnected() {
        return service != null && service.isConnected();
    }

    @Override
    public boolean readMacAddress() {
        if (service != null) {
            return service.readMacAddress();
        }
        return false;
    }
    

    /**
     * Unbinds, so that the next bindService gets the service again and connects anew.
     */
    @Override
    public void resetConnection() {
        unbindService();
    }

    @Override
    public void subscribeStatus() {
        if (service != null) {
            service.subscribeStatus();
        }
    }

    @Override
    public void startRecording() {
        Log2.verbose(TAG, "startRecording");
        if (service != null) {
            service.setRecording(true);
        }
    }

    /**
     * Stopping the ECG sends the disable data path command, not a recording command.
     */
    @Override
    public void stopEcg() {
        Log2.verbose(TAG, "stopECG");
        if (service != null) {
            service.activateDataPath(false);
        }
    }

    @Override
    public void stopRecording() {
        Log2.verbose(TAG, "stopRecording");
        if (service != null) {
            service.setRecording(false);
        }

    }

    @Override
    public void unbindService() {
        Log2.warn(TAG, "unBindService");
        // Clearing address means setAddress must be called again before the next bindService. When
        // this is the last client, unbinding also runs the service's onUnbind, which closes the
        // GATT.
        if (bound) {
            activity.unbindService(serviceConnection);
            address = null;
            service = null;
            bound = false;
        }
    }
}
