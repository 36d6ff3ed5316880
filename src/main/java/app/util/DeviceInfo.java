/*
 * Collects the phone model, OS release and app version, shortens each one, and sends them to
 * ServerApi.authenticateConfiguration as a query string. Static helpers work on Bluetooth LE scan
 * results. firmwareFromBytes turns a scan record into a hex firmware string. matchesRecorder
 * compares the hardware version taken from the device name, and that firmware string, against the
 * allowed RecorderVersion entries of a ConfigurationObject. configurationFilter builds an
 * IntentFilter for three configuration broadcast actions.
 */
package app.util;

import android.app.Activity;
import android.bluetooth.le.ScanResult;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.brilerio.qtecg.server.ConfigurationObject;
import com.brilerio.qtecg.server.RecorderVersion;
import com.brilerio.qtecg.server.ServerApi;

import java.util.List;

/**
 * Retrieve information of this device to forward to server.
 */
public class DeviceInfo {

    private String model;
    private String osVersion;
    private String appVersion;
    private Activity activity;
    private ServerApi serverClient;

    public DeviceInfo(Activity activity) {
        // With a null activity every field stays null, so sendDeviceInfo and the short getters
        // need a non-null activity to give real values.
        if (activity == null) {
            return;
        }

        this.activity = activity;
        this.appVersion = readAppVersion();
        this.model = Build.MODEL;
        this.osVersion = Build.VERSION.RELEASE;
        this.serverClient = new ServerApi(this.activity.getApplicationContext());
    }

    private String readAppVersion() {
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo.versionName;
    }

    /**
     * Converts the scan record bytes to a hex string and returns the firmware version part
     * (hex characters 13 to 19).
     */
    public static String firmwareFromBytes(byte[] programBytes) {
        // An empty string is returned for null or empty input and for records too short to hold
        // the version.
        String fwVersion = "";
        if (programBytes != null && programBytes.length > 0) {
            StringBuilder programBuilder = new StringBuilder();
            for (byte byteChar : programBytes) {
                // Each byte becomes two uppercase hex characters, so a 10-byte record gives 20
                // characters, and substring(13, 20) takes the last 7 of them.
                programBuilder.append(String.format("%02X", byteChar));
            }

            if (programBuilder.length() < 19) {
                return fwVersion;
            }

            fwVersion = programBuilder.substring(13, 20);
        }

        return fwVersion;
    }

    public static boolean matchesRecorder(ScanResult result,
                                          ConfigurationObject configurationObject) {
        // A null configuration matches every device, while a configuration with null data matches
        // none.
        if (configurationObject == null) {
            return true; // no configuration to filter by
        }

        if (result == null || result.getScanRecord() == null ||
                result.getScanRecord().getDeviceName() == null) {
            return false;
        }

        // The hardware version is the device name with its fixed prefix removed. A name ending in
        // "2.1b" matches an entry whose hw_version is "2.1".
        String hwVersion = result.getScanRecord().getDeviceName().replace("QTECG-", "");
        String fwVersion = firmwareFromBytes(result.getScanRecord().getBytes());

        List<RecorderVersion> data = configurationObject.getData();
        if (data == null) {
            return false;
        }

        for (RecorderVersion entry : data) {
            // Hardware matches by prefix, and firmware matches exactly but ignoring case against
            // the uppercase hex. The first entry that passes both checks returns true.
            if (hwVersion.startsWith(entry.getHw_version()) &&
                    fwVersion.equalsIgnoreCase(entry.getFw_version()) ) {
                return true;
            }
        }

        return false;
    }

    public static IntentFilter configurationFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brilerio.qtecg.ACTION_UNPROCESSABLE_ENTITY");
        intentFilter.addAction("com.brilerio.qtecg.ACTION_CONFIGURATION_CANCEL");
        intentFilter.addAction("com.brilerio.qtecg.ACTION_CONFIGURATION_RESULT_AVAILABLE");
        return intentFilter;
    }

    public String getAppVersionShort() {
        String result;

        if (TextUtils.isEmpty(appVersion)) {
            result = "empty";
        } else {
            if (appVersion.length() > 8) {
                int hyphen = appVersion.indexOf('-');
                result = appVersion.substring(0, hyphen > 0 ? hyphen : 8);
            } else {
                result = appVersion;
            }
        }

        return result;
    }

    public void sendDeviceInfo() {
        // The query is rebuilt on each call from the values read in the constructor.
        serverClient.authenticateConfiguration(buildQuery());
    }

    public String getModelShort() {
        String result;

        if (TextUtils.isEmpty(model)) {
            result = "empty";
        } else {
            // Models with either of the two known prefixes are cut to 7 or 14 characters, and any
            // other model to 20. For example, an 8-character model with the first prefix loses its
            // last character.
            if (model.startsWith("SM-") && model.length() > 7) {
                result = model.substring(0, 7);
            } else if (model.startsWith("Lenovo") && model.length() > 14) {
                result = model.substring(0, 14);
            } else {
                result = (model.length() > 20) ? model.substring(0, 20) : model;
            }
        }

        return result;
    }

    public String getOsVersionShort() {
        String result;

        // Null or empty fields become the literal "empty" here and in the other short getters, so
        // no query value is blank.
        if (TextUtils.isEmpty(osVersion)) {
            result = "empty";
        } else {
            if (osVersion.length() > 8) {
                result = osVersion.substring(0, 8);
            } else {
                result = osVersion;
            }
        }

        return result;
    }

    private String buildQuery() {
        StringBuffer query = new StringBuffer();
        String delim = "&";

        // The result looks like model=X&os_version=13&app_version=1.2.3, with keys in this fixed
        // order.
        query.append("model")
                .append("=")
                .append(getModelShort())
                .append(delim)
                .append("os_version")
                .append("=")
                .append(getOsVersionShort())
                .append(delim)
                .append("app_version")
                .append("=")
                .append(getAppVersionShort());

        return query.toString();
    }
}
