/*
 * Keeps one BLE GATT connection to an ECG device and turns its callbacks into broadcasts limited
 * to this app's package. connect opens a new connection or reuses the last one. Once connected,
 * the callback waits 300 ms and starts service discovery, and it reports progress through the
 * connected, disconnected, services-discovered and data-available actions. After discovery, the
 * command methods look up the custom service and write fixed 20-byte commands to the command
 * characteristic. Replies come back as reads or notifications, and broadcastCharacteristic decodes
 * each one by its characteristic UUID. initialize must set bluetoothAdapter and connect must set
 * bluetoothGatt before any command works; unbinding calls closeGatt, which drops the connection.
 */
package com.brilerio.qtecg.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.ble.EcgPacketParser;
import app.util.AppUtils;
import app.util.Log2;

import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Values from this characteristic are decoded as ECG frames and broadcast with data type 1.
     */
    public final static UUID dataCharUuid =
            UUID.fromString("17D69DEC-4441-5441-BCAF-CACBA7176DE1");

    /**
     * Values from this characteristic are broadcast with data type 2, carrying the parsed status
     * bits plus a battery extra taken from getPacketCode.
     */
    public final static UUID statusCharUuid =
            UUID.fromString("17D69DEC-5354-4154-BCAF-CACBA7176DE1");

    /**
     * Every command is written to this characteristic. Its replies are broadcast as type 3 or 4,
     * or as a debug string when neither parser check matches.
     */
    public final static UUID commandCharUuid =
            UUID.fromString("17D69DEC-4354-524C-BCAF-CACBA7176DE1");
    
    /**
     * Each command is a fixed 20-byte payload sent as is. The enable and disable data path
     * commands differ only in their third byte, and so do the start and stop recording commands.
     */
    private final static byte[] enableDataPathCommand = {0x04, 0x05, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final static byte[] disableDataPathCommand = {0x04, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public final static byte[] macAddressCommand = {0x03, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 
                                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
                                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    
    public final static byte[] queryCommand = {0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    
    public final static byte[] startRecordingCommand = {0x04, 0x06, 0x01, 0x00, 0x00, 0x00, 0x00, 
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    
    public final static byte[] stopRecordingCommand = {0x04, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Set only from the GATT callback, to the last connected or disconnected state; transitional
     * states leave it unchanged.
     */
    private int connectionState;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    
    /**
     * Address used for the most recent new connection. connect compares against it to decide
     * whether to reuse bluetoothGatt. closeGatt does not clear it, so after closeGatt a connect to
     * the same address builds a new GATT, because bluetoothGatt is null.
     */
    private String deviceAddress;
    /**
     * Null before connect and again after closeGatt. Every command method checks it first and
     * returns early while it is null.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * These callbacks arrive on a binder thread, not the main thread. Each one only records state,
     * logs, or sends a broadcast, and receivers do the rest of the work.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastAction("com.brilerio.bluetooth.le.ACTION_GATT_CONNECTED");
                Log2.info(TAG, "Connected to GATT server.");
                

                // Attempts to discover services after successful connection.
                final Handler mHandler = new Handler(Looper.getMainLooper());  
                // Discovery starts 300 ms later on the main looper instead of inside the callback.
                // The runnable rechecks bluetoothGatt because closeGatt may clear it during the
                // delay, and it logs whether discoverServices accepted the request.
                mHandler.postDelayed(new Runnable() {  

                  @Override
                  public void run() {
                    String logMessage = "null gatt while connected.";
                    if (bluetoothGatt != null) {
                        logMessage = "Attempting to start service discovery:" + bluetoothGatt.discoverServices();
                    }
                    Log2.info(TAG, logMessage);
                   }  

                }, 300);  
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log2.info(TAG, "Disconnected from GATT server.");
                broadcastAction("com.brilerio.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            int serviceNumber = 0;
            if (bluetoothGatt != null && bluetoothGatt.getServices() != null) {
                serviceNumber = bluetoothGatt.getServices().size();
            }
            Log2.info(TAG, "onServicesDiscovered received: " + status + ", size:" + serviceNumber);

            // Only success is broadcast; a failed discovery is logged and receivers hear nothing
            // about it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction("com.brilerio.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                Log2.error(TAG,  "onServicesDiscovered received: " + status);
            }
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications and successful reads go through the same method and action, so
            // receivers handle both the same way; a failed read broadcasts nothing.
            broadcastCharacteristic("com.brilerio.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log2.info(TAG, "onCharacteristicRead.status:" + status + ", uuid:" + characteristic.getUuid());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic("com.brilerio.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }
        }
    };
    
    /**
     * Builds the broadcast payload from the characteristic's UUID. The data UUID gives type 1 with
     * a decoded frame. The status UUID gives type 2 with status bits and a battery extra. The
     * command UUID gives type 3 (MAC address) or type 4 (ASCII string) from the parser checks,
     * otherwise no type and a debug string. Any other UUID gives a debug string of the raw bytes
     * with no type extra. For example, a command reply that is neither an address nor a query
     * reply arrives without EXTRA_DATA_TYPE, with its bytes rendered by bytesToDebugString.
     */
    private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        if (dataCharUuid.equals(characteristic.getUuid())) {
            intent.putExtra("com.brilerio.bluetooth.le.EXTRA_DATA_TYPE", 1);
            intent.putExtra("com.brilerio.bluetooth.le.EXTRA_DATA", EcgPacketParser.decodeEcgFrame(characteristic.getValue()));
        } else if (statusCharUuid.equals(characteristic.getUuid())) {
            intent.putExtra("com.brilerio.bluetooth.le.EXTRA_DATA_TYPE", 2);
            intent.putExtra("com.brilerio.bluetooth.le.EXTRA_DATA", EcgPacketParser.parseStatusBits(characteristic.getValue()));
            intent.putExtra("com.brilerio.bluetooth.le.EXTRA_DATA_BATTERY", EcgPacketParser.getPacketCode(characteristic.getValue()));
        } else if (commandCharUuid.equals(characteristic.getUuid())) {
            String deviceId = null;
            if (EcgPacketParser.isMacAddressPacket(characteristic.getValue())) {
                intent.putExtra("com.brilerio.bluetooth.le.EXTRA_DATA_TYPE", 3);
                deviceId = EcgPacketParser.getMacAddress(characteristic.getValue());
            } else if (EcgPacketParser.isQueryPacket(characteristic.getValue())) {
                intent.putExtra("com.brilerio.bluetooth.le.EXTRA_DATA_TYPE", 4);
                deviceId = EcgPacketParser.readAsciiString(characteristic.getValue());
            } else {
                deviceId = AppUtils.bytesToDebugString(characteristic.getValue());
            }
            intent.putExtra("com.brilerio.bluetooth.le.EXTRA_DATA", deviceId);

        } else {
            final byte[] data = characteristic.getValue();
            
            intent.putExtra("com.brilerio.bluetooth.le.EXTRA_DATA", AppUtils.bytesToDebugString(data));
        }
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
    
    private void broadcastAction(String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
    /**
     * Writes the enable or disable data path command. If the custom service is not found, for
     * example because discovery has not finished, it blocks the calling thread for 1 s and looks
     * once more, then returns with only a log entry. A true from writeCharacteristic only means
     * the write was queued, not that the device acted on it.
     */
    public void activateDataPath(boolean enable) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log2.error(TAG, "BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattService dataService = bluetoothGatt.getService(UUID.fromString("17D69DEC-382D-3892-BCAF-CACBA7176DE1"));
        if (dataService == null) {
            Log2.error(TAG, "write custom char.Custom BLE Service not found");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            dataService = bluetoothGatt.getService(UUID.fromString("17D69DEC-382D-3892-BCAF-CACBA7176DE1"));
            if (dataService == null) {
                Log2.error(TAG, "retry write custom char.Custom BLE Service not found");
                return;
            }
        }
 
        BluetoothGattCharacteristic sendCharacteristic = dataService.getCharacteristic(commandCharUuid);
        if (enable) {
            sendCharacteristic.setValue(enableDataPathCommand);
        } else {
            sendCharacteristic.setValue(disableDataPathCommand);
        }
        boolean success = bluetoothGatt.writeCharacteristic(sendCharacteristic);
        if (!success) {
            Log2.error(TAG, "Failed to write characteristic - activate data path:" + enable);
            return;
        } else {
            Log2.verbose(TAG, "write characteristic success - activate data path:" + enable);
        }
    }
    /**
     * Uses the same service lookup and single 1 s retry as activateDataPath, but a rejected write
     * is retried once after 200 ms. The outcome is logged and not returned to the caller.
     */
    public void setRecording(boolean start) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log2.error(TAG, "BluetoothAdapter not initialized");
            return;
        }

        BluetoothGattService dataService = bluetoothGatt.getService(UUID.fromString("17D69DEC-382D-3892-BCAF-CACBA7176DE1"));
        if (dataService == null) {
            Log2.error(TAG, "write custom char.Custom BLE Service not found");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            dataService = bluetoothGatt.getService(UUID.fromString("17D69DEC-382D-3892-BCAF-CACBA7176DE1"));
            if (dataService == null) {
                Log2.error(TAG, "retry write custom char.Custom BLE Service not found");
                return;
            }
        }
 
        BluetoothGattCharacteristic sendCharacteristic = dataService.getCharacteristic(commandCharUuid);
        if (start) {
            sendCharacteristic.setValue(startRecordingCommand);
        } else {
            sendCharacteristic.setValue(stopRecordingCommand);
        }
        boolean success = bluetoothGatt.writeCharacteristic(sendCharacteristic);
        if (!success) {
            Log2.error(TAG, "1.Failed to write characteristic - setRecording:" + start);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            success = bluetoothGatt.writeCharacteristic(sendCharacteristic);
            if (!success) {
                Log2.error(TAG, "2.Failed to write characteristic - setRecording:" + start);
            }
            return;
        } else {
            Log2.verbose(TAG, "write characteristic success - setRecording:" + start);
        }
    }

    /**
     * Reads the status characteristic once, waits 1 s, then turns on its notifications; unlike the
     * write commands, a missing service is not retried. Android's BluetoothGatt accepts one
     * pending operation at a time, and the pause gives the read time to finish before the
     * descriptor write.
     */
    public void subscribeStatus() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log2.error(TAG, "BluetoothAdapter not initialized");
            return;
        }
        final BluetoothGattService dataService = bluetoothGatt.getService(UUID.fromString("17D69DEC-382D-3892-BCAF-CACBA7176DE1"));
        if (dataService == null) {
            Log2.error(TAG, "setStatusCharacteristic.Custom BLE Service not found");
            return;
        }
        BluetoothGattCharacteristic  statusCharacteristic = dataService.getCharacteristic(statusCharUuid);
            
        readCharacteristic(statusCharacteristic);
        
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }   
        enableNotification(statusCharacteristic, true);
    }
    /**
     * True while the GATT callback last reported the link as connected.
     */
    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Releases the GATT client and nulls the field, so later commands return early and the next
     * connect builds a new connection. deviceAddress is kept.
     */
    public void closeGatt() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * onBind returns this binder so callers in the same process can reach the service object
     * directly. getService is package-private, so only classes in this package, such as
     * BluetoothLeConnector, can call it.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
    /**
     * Unbinding closes the GATT, so the connection lasts only while a client stays bound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        closeGatt();
        return super.onUnbind(intent);
    }
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // The manager is fetched once and kept, while the adapter is read again on every call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log2.debug(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log2.debug(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    
    /**
     * Connects to the GATT server of the given device, reusing the existing connection if possible.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously through the callback.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
        	Log2.error(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Previously connected device.  Try to reconnect.
        if (address.equals(deviceAddress) && bluetoothGatt != null) {
            Log2.verbose(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // With the same address and a live GATT, no new client is created. The result only
            // says whether the reconnect request was accepted; the actual connection is reported
            // later through the callback.
            if (bluetoothGatt.connect()) {
            	return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
        	Log2.error(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // A client left from an earlier device is released before the new one replaces it.
        closeGatt();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        Log2.verbose(TAG, "Trying to create a new connection.");
        // The address is stored only after connectGatt, so the next connect to the same address
        // reuses this bluetoothGatt.
        deviceAddress = address;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection.
     * The disconnection result is reported asynchronously through the callback.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
        	Log2.error(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The GATT object is kept after disconnect, so a later connect with the same address can
        // reconnect through it; only closeGatt releases it.
        bluetoothGatt.disconnect();
    }

  
    
    
    /**
     * Requests the device's MAC address over the command characteristic. The steps are: find the
     * service (one retry after 1 s), enable notifications on the command characteristic, wait 1 s,
     * write the command, wait 200 ms, then read, retrying the read once right away. The address
     * itself arrives through the callback as a type 3 broadcast. If both reads are refused, a
     * disconnected broadcast is sent, but the GATT stays open. The return value says only whether
     * the last request was accepted.
     */
    public boolean readMacAddress() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
        	Log2.error(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        BluetoothGattService dataService = bluetoothGatt.getService(UUID.fromString("17D69DEC-382D-3892-BCAF-CACBA7176DE1"));
        if (dataService == null) {
            Log2.error(TAG, "write custom char.Custom BLE Service not found");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            dataService = bluetoothGatt.getService(UUID.fromString("17D69DEC-382D-3892-BCAF-CACBA7176DE1"));
            if (dataService == null) {
                Log2.error(TAG, "retry write custom char.Custom BLE Service not found");
                return false;
            }
        }
        
        final BluetoothGattCharacteristic char_command = dataService.getCharacteristic(commandCharUuid);
        // The command value is staged before the descriptor write, and the 1 s pause then
        // separates that descriptor write from the characteristic write.
        char_command.setValue(macAddressCommand);
        enableNotification(char_command, true);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boolean result = bluetoothGatt.writeCharacteristic(char_command);
        
        Log2.verbose(TAG, "write CMD_BT_MAC_ADDRESS characteristic result:" + result);
        if (!result) {
            return result;
        }
        //read response.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        result = this.readCharacteristic(char_command);
        if (!result) {
            result = this.readCharacteristic(char_command);    
        }
        Log2.verbose(TAG, "read CMD_BT_MAC_ADDRESS characteristic result:" + result);
        if (!result) {
            broadcastAction("com.brilerio.bluetooth.le.ACTION_GATT_DISCONNECTED");
        }
        return result;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     * @return true, if the read operation was initiated successfully
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log2.error(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Sets notification on a given characteristic and writes the enable value
     * to its client characteristic configuration descriptor.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled Passed to setCharacteristicNotification.
     */
    public void enableNotification(BluetoothGattCharacteristic characteristic,
            boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
        	Log2.error(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // setCharacteristicNotification only turns on local delivery to onCharacteristicChanged;
        // the descriptor write asks the device to send notifications. Both are needed before
        // notified values reach broadcastCharacteristic.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }
}
