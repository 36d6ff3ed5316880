/*
 * Runs a three-second BLE scan limited to devices that advertise the ECG service UUID, collecting
 * results by device address. startScan clears old results, schedules the timeout on the handler
 * and starts the platform scan with EcgScanCallback. Each single result is merged into both the
 * list adapter and scanResults. When the timeout fires, the scan stops and the collected results
 * go to the hosting activity, which is cast to ScanResultListener and so must be one.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.widget.Toast;

import scan.ScanResultListener;
import app.util.Log2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BleScanner extends BleScannerBase {

    private final static String TAG = "e";

    public BleScanner(Activity activity) {
        super(activity);
    }

    private List<ScanFilter> buildScanFilters() {
        ArrayList filters = new ArrayList();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(BleUuids.ecgServiceUuid);
        filters.add(builder.build());
        return filters;
    }

    private ScanSettings buildScanSettings() {
        android.bluetooth.le.ScanSettings.Builder builder = new android.bluetooth.le.ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        return builder.build();
    }

    private int findDeviceIndex(String address) {
        for(int index = 0; index < this.scanResults.size(); index++) {
            if(this.scanResults.get(index).getDevice().getAddress().equals(address)) {
                return index;
            }
        }

        return -1;
    }

    private void onScanTimeout() {
        // If stopScan already ran, scanning is false, so the results are not reported a second
        // time.
        if(this.scanning) {
            this.stopScan();
            ((ScanResultListener)activity).onScanResults(this.scanResults);
        }
    }

    public boolean isScanning() {
        // Reports on the callback rather than the scanning flag; startScan sets both and stopScan
        // clears both.
        return this.scanCallback != null;
    }

    public void startScan() {
        // A call made while a callback exists does nothing, so only one scan runs at a time.
        if(this.scanCallback == null) {
            Log2.verbose(TAG,"Starting Scanning");
            this.clearScanResults();
            this.handler.postDelayed(() -> {
                this.onScanTimeout();
            }, 3000L);
            this.scanCallback = new EcgScanCallback();
            if(this.bluetoothLeScanner == null) {
                this.initBluetooth();
            }

            this.bluetoothLeScanner.startScan(this.buildScanFilters(), this.buildScanSettings(), this.scanCallback);
            this.scanning = true;
        }
    }

    public void stopScan() {
        Log2.verbose(TAG,"Stopping Scanning");
        // The platform stop is skipped when Bluetooth is off, but the local state is still reset
        // and the list redrawn.
        if(this.isBluetoothEnabled()){
            this.bluetoothLeScanner.stopScan(this.scanCallback);
        }

        this.scanCallback = null;
        this.scanning = false;
        // The timeout of this scan goes with it, so it cannot end a scan started after it.
        this.handler.removeCallbacksAndMessages(null);
        this.adapter.notifyDataSetChanged();
    }

    public void addOrUpdateResult(ScanResult result) {
        // A device seen again replaces its earlier result, so the list holds one entry per address
        // with the newest data.
        int index = this.findDeviceIndex(result.getDevice().getAddress());
        if(index >= 0) {
            this.scanResults.set(index, result);
        } else {
            this.scanResults.add(result);
        }

    }

    private class EcgScanCallback extends ScanCallback {
        private EcgScanCallback() {
        }

        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Iterator<ScanResult> iterator = results.iterator();

            while(iterator.hasNext()) {
                ScanResult result = iterator.next();
                adapter.addOrUpdateResult(result);
            }

            adapter.notifyDataSetChanged();
        }

        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Toast.makeText(activity, "Scan failed with error: " + errorCode, Toast.LENGTH_LONG).show();
        }

        public void onScanResult(int callbackType, ScanResult result) {
            // Single results go to both the adapter's list and scanResults, while batch results
            // above reach only the adapter.
            super.onScanResult(callbackType, result);
            adapter.addOrUpdateResult(result);
            adapter.notifyDataSetChanged();
            addOrUpdateResult(result);
        }
    }
}
