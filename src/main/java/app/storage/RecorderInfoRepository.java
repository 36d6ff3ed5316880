/*
 * Keeps the identity of one recorder, collected from a BLE scan result and a Bluetooth MAC setter,
 * and stores it as JSON in recorder/recorderInfo.json under the files dir. getRecorderInfo reloads
 * that file on every call, and once a load succeeds, save does nothing. clear resets memory and
 * deletes the file, so a later save can write it again. ensureInfoFile creates the directory and
 * an empty file on demand.
 */
package app.storage;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.brilerio.qtecg.file.RecorderInfo;

import app.util.HexUtils;
import app.util.Log2;

import app.json.JsonParser;
import app.json.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class RecorderInfoRepository {

    private Context context;
    private String btMac;
    private String bleMac;
    private String deviceName;
    private String firmwareVersion;
    private RecorderInfo recorderInfo;
    private File infoFile;

    public RecorderInfoRepository(Context context) {
        this.context = context;
        this.infoFile = ensureInfoFile();
    }

    /**
     * Returns null when the directory or file cannot be created; an existing file is reused, and a
     * newly created one is empty.
     */
    private File ensureInfoFile() {
        File dirs = new File(context.getFilesDir(), "recorder/");
        if (!dirs.exists()) {
            boolean dirs_created = dirs.mkdirs();
            if (!dirs_created) {
                Log2.debug("LocalRecorderRepository", "Could not create storage directory: " + dirs.getAbsolutePath());
                return null;
            }
        }
        File infoFile = new File(context.getFilesDir(), "recorder/recorderInfo.json");
        if (!infoFile.exists()) {
            try {
                boolean created = infoFile.createNewFile();
                if (!created) {
                    Log2.debug("LocalRecorderRepository", "Could not create file: " + infoFile.getAbsolutePath());
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return infoFile;
    }

    /**
     * Returns true only when a RecorderInfo was parsed; IO and parse errors, or a parse that
     * yields null, give false.
     */
    private boolean loadRecorderInfo() {
        infoFile = ensureInfoFile();
        if (infoFile == null) {
            return false;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(infoFile))) {
            JsonParser jParser = new JsonParser();
            recorderInfo = jParser.parseJson(reader, RecorderInfo.class);
        } catch (IOException e) {
            Log2.debug("LocalRecorderRepository", "exception occurred:" + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (JsonParseException jsonExcepton) {
            Log2.debug("LocalRecorderRepository", "recorder info parse error:" + jsonExcepton.getMessage());
            return false;
        }
        return recorderInfo != null;
    }

    public void clear() {
        this.recorderInfo = null;
        this.btMac = null;
        this.bleMac = null;
        this.deviceName = null;
        this.firmwareVersion = null;
        // Called here only to get the path: an existing file is deleted and the field cleared, so
        // save recreates it through ensureInfoFile.
        this.infoFile = ensureInfoFile();
        if (infoFile == null) {
            return;
        }
        infoFile.delete();
        this.infoFile = null;
    }

    /**
     * Falls back to an empty RecorderInfo instead of null, so callers always get an object.
     */
    public RecorderInfo getRecorderInfo() {
        if (loadRecorderInfo()) {
            return recorderInfo;
        }
        return new RecorderInfo();
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void save() {

        if (recorderInfo != null) {
            return; //not allow update recorder info.
        }
        // Fields never set stay null; deviceName is stored as the serial number.
        RecorderInfo info = new RecorderInfo();
        info.setBle_mac(bleMac);
        info.setBt_mac(btMac);
        info.setFw_version(firmwareVersion);
        info.setSn(deviceName);

        if (infoFile == null) {

            infoFile = ensureInfoFile();
        }

        try {
            String sjson = new JsonParser().toJson(info);
            FileWriter fileWriter = new FileWriter(infoFile.getAbsoluteFile());
            fileWriter.write(sjson);
            fileWriter.close();
        } catch (IOException e) {
            Log2.debug("LocalRecorderRepository", "save to local recorder info error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setBtMac(String btMac) {
        this.btMac = btMac;
    }

    public void updateFromScanResult(ScanResult scanResult) {
        if (scanResult == null ||
                scanResult.getScanRecord() == null || scanResult.getScanRecord().getDeviceName() == null)
            return;
        // The advertised name with every "QTECG-" removed becomes the device name, e.g. "QTECG-A1"
        // gives "A1"; firmwareVersion holds the hex of the raw scan-record bytes.
        this.deviceName = scanResult.getScanRecord().getDeviceName().replace("QTECG-", "");
        this.firmwareVersion = HexUtils.bytesToHex(scanResult.getScanRecord().getBytes());
        this.bleMac = scanResult.getDevice().getAddress();
    }

}
