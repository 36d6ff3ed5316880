/*
 * Shared base for the BLE device scan. It looks up the system Bluetooth manager, adapter and LE
 * scanner, and keeps both the list of scan results and the list adapter that shows them.
 * Subclasses supply the scan itself through isScanning, startScan and stopScan, using the handler,
 * scanCallback and scanning flag held here. checkReadiness is meant to pass before a scan starts,
 * since it confirms BLE support, an enabled adapter and location services.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.widget.Toast;

import app.dialog.DialogUtils;

import com.brilerio.qtecg.delegate.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BleScannerBase {

    protected List<ScanResult> scanResults = new ArrayList<>();

    protected BluetoothManager bluetoothManager;
    protected BluetoothAdapter bluetoothAdapter;
    protected BluetoothLeScanner bluetoothLeScanner;
    protected ScanCallback scanCallback;
    protected Handler handler;
    protected DeviceListAdapter adapter;
    protected boolean scanning;
    protected Activity activity;

    public BleScannerBase(Activity activity) {
        // A null activity leaves every field null, including the handler and the list adapter.
        if(activity == null) {
            return;
        }
        this.activity = activity;
        this.adapter = new DeviceListAdapter(this.activity.getApplicationContext(), LayoutInflater.from(this.activity));
        this.handler = new Handler();
        initBluetooth();
    }

    public void clearScanResults() {
        if(scanResults != null)
            scanResults.clear();
    }

    public abstract boolean isScanning();

    public abstract void startScan();

    public abstract void stopScan();

    public boolean isBleSupported() {
        return activity != null && activity.getPackageManager() != null ? activity.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") : false;
    }

    /**
     * Without the BLE system feature the manager, adapter and scanner stay null; the subclass's
     * startScan calls this again when the scanner is missing.
     */
    protected void initBluetooth() {
        if(this.activity == null || !isBleSupported()) {
            return;
        }

        this.bluetoothManager = (BluetoothManager)this.activity.getSystemService("bluetooth");
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        this.bluetoothLeScanner = this.bluetoothAdapter.getBluetoothLeScanner();
    }

    public boolean isAdapterPresent() {
        return this.bluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        // Reads the adapter from the manager again on every call instead of using the cached one,
        // and relies on initBluetooth having set the manager.
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if(this.bluetoothAdapter == null) {
            return false;
        }

        return this.bluetoothAdapter.isEnabled();
    }

    /**
     * The checks run in order and stop at the first failure: feature, adapter, enabled state, then
     * location. The enabled-state failure starts a system request with request code 1 to turn
     * Bluetooth on. The location failure shows a dialog whose button opens the location settings
     * screen.
     */
    public boolean checkReadiness() {
        if(!this.isBleSupported()) {
            Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        } else if(!this.isAdapterPresent()) {
            Toast.makeText(activity, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        } else if(!this.isBluetoothEnabled()) {
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            activity.startActivityForResult(intent, 1);
            return false;
        } else if(this.isGpsProviderEnabled() && this.isLocationModeOn()) {
            return true;
        } else {
            DialogUtils.showMessageDialog(activity, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                }
            }, activity.getString(R.string.location_service_disabled), R.string.enable);
            return false;
        }
    }

    public boolean isGpsProviderEnabled() {
        LocationManager locationManager = (LocationManager)this.activity.getSystemService("location");
        return locationManager != null && locationManager.isProviderEnabled("gps");
    }

    public boolean isLocationModeOn() {
        try {
            // A location_mode of 0 means location is off, and a missing setting also counts as
            // off.
            return Settings.Secure.getInt(this.activity.getContentResolver(), "location_mode") != 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
