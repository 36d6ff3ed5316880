package scan;

import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * Implemented by the activity that hosts a BleScanner: when the scan window ends, the scanner hands
 * it every recorder found, one result per address.
 */
public interface ScanResultListener {
    void onScanResults(List<ScanResult> results);
}
