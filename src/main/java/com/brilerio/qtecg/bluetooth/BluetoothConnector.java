/*
 * Base for device connectors. It holds the activity used for service binding and the target device
 * address, and declares the commands subclasses implement. createGattIntentFilter gives receivers
 * the actions the BLE service broadcasts.
 */
package com.brilerio.qtecg.bluetooth;

import android.app.Activity;
import android.content.IntentFilter;

public abstract class BluetoothConnector {
    /**
     * Set through setAddress and read by the subclass when its service connects; subclasses may
     * clear it on unbind.
     */
    protected String address;

    protected Activity activity;

    public BluetoothConnector(Activity activity) {
        this.activity = activity;
    }

    /**
     * Matches the four actions BluetoothLeService sends. Those broadcasts are limited to this
     * app's package, so a receiver registered in the app with this filter gets all of them.
     */
    public static IntentFilter createGattIntentFilter() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.brilerio.bluetooth.le.ACTION_GATT_CONNECTED");
        intentfilter.addAction("com.brilerio.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentfilter.addAction("com.brilerio.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentfilter.addAction("com.brilerio.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentfilter;
    }

    public abstract boolean bindService();

    public abstract void close();

    public abstract void disconnect();

    public abstract void discoverServices();

    public abstract boolean isConnected();

    public abstract boolean readMacAddress();

    public abstract void resetConnection();

    public void setAddress(String address) {
        this.address = address;
    }

    public abstract void subscribeStatus();

    public abstract void startRecording();

    public abstract void stopEcg();

    public abstract void stopRecording();

    public abstract void unbindService();


}
