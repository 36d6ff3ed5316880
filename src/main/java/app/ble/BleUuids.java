/*
 * Holds the ECG service UUID that BleScanner uses as its scan filter, plus a private map from UUID
 * strings to readable labels for known services and characteristics.
 */
package app.ble;

import android.os.ParcelUuid;

import java.util.HashMap;

public class BleUuids {

    public static final ParcelUuid ecgServiceUuid = ParcelUuid.fromString("17D69DEC-382D-3892-BCAF-CACBA7176DE1");

    /**
     * HashMap compares keys as exact strings, so a lookup must use the same upper or lower case as
     * the entry here.
     */
    private static HashMap<String, String> uuidNames = new HashMap();

    static {
        uuidNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        uuidNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        uuidNames.put("00002a37-0000-1000-8000-00805f9b34fb", "Heart Rate Measurement");
        uuidNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        uuidNames.put("57BD6EB5-5354-4154-8628-2788A7BF400F", "ECG Status Capital");
        uuidNames.put("57BD6EB5-4441-5441-8628-2788A7BF400F", "ECG Data Capital");
        uuidNames.put("17D69DEC-5354-4154-BCAF-CACBA7176DE1", "ECG Status");
        uuidNames.put("17D69DEC-4441-5441-BCAF-CACBA7176DE1", "ECG Data");
        uuidNames.put("17D69DEC-4354-524C-BCAF-CACBA7176DE1", "ECG Control1");
        uuidNames.put("57bd6eb5-5445-5354-8628-2788a7bf400f", "ECG Info");
        uuidNames.put("17D69DEC-382D-3892-BCAF-CACBA7176DE1", "ECG Service");
    }

}
