/*
 * Serializable recording entry. setFilename parses names of the form mrn_name_time into fields.
 * getTime derives a display time from the timestamp when no time string is set, and getTimezone
 * falls back to the device zone. Order is decided by index, then filename: compare sorts index
 * ascending and compareTo sorts it descending.
 */
package com.brilerio.qtecg.server;

import android.text.TextUtils;

import com.brilerio.qtecg.file.LocalTime;

import java.io.Serializable;
import java.util.Comparator;
import java.util.TimeZone;

public class ECGRecord implements Comparable, Comparator<ECGRecord>, Serializable {

    private String     sid;
    private String     filename;
    private String     patient_mrn;
    private String     patient_name;
    private String     recorded_at;
    private long       recorded_at_timestamp;
    private String     status;
    private String     timezone;
    private LocalTime  localTime;
    private int        index;
    private String     time;
    private boolean    finalize;

    /**
     * The filename goes through setFilename, which may fill mrn, name and time; the non-empty
     * checks then let this record's values override them. getTime() may return a string derived
     * from the timestamp. getTimezone() fills in the default zone, so the copy always gets a
     * timezone. localTime and finalize are not copied.
     */
    public ECGRecord createCopiedObject() {
        ECGRecord ecgRecord = new ECGRecord();
        ecgRecord.setIndex(getIndex());
        ecgRecord.setSid(getSid());
        ecgRecord.setFilename(getFilename());
        if (!TextUtils.isEmpty(getPatient_mrn())) {
            ecgRecord.setPatient_mrn(getPatient_mrn());
        }
        if (!TextUtils.isEmpty(getPatient_name())) {
            ecgRecord.setPatient_name(getPatient_name());
        }
        if (!TextUtils.isEmpty(getTime())) {
            ecgRecord.setTime(getTime());
        }
        if (!TextUtils.isEmpty(getRecorded_at())) {
            ecgRecord.setRecorded_at(getRecorded_at());
        }
        if (!TextUtils.isEmpty(getTimezone())){
            ecgRecord.setTimezone(getTimezone());
        }
        ecgRecord.setRecorded_at_timestamp(getRecorded_at_timestamp());
        ecgRecord.setStatus(getStatus());
        return ecgRecord;
    }

    public String getFilename() {
        return filename;
    }

    public String getFilenameDisplay() {
        // Falls back to recorded_at when no filename is set.
        return TextUtils.isEmpty(filename) ? getRecorded_at() : filename;
    }

    public int getIndex() {
        return index;
    }

    public LocalTime getLocalTime() {
        return localTime;
    }

    public String getPatient_mrn() {
        // Stores "" in place of null, so later reads and copies see "".
        if (patient_mrn == null) {
            patient_mrn = "";
        }
        return patient_mrn;
    }

    public String getPatient_name() {
        if (patient_name == null) {
            patient_name = "";
        }
        return patient_name;
    }

    public String getRecorded_at() {
        return recorded_at;
    }

    public long getRecorded_at_timestamp() {
        return recorded_at_timestamp;
    }

    public String getSid() {
        return sid;
    }

    public String getStatus() {
        return status;
    }

    public String getTime() {
        return getTime(true);
    }

    public String getTime(boolean showTimeZone) {
        // A LocalTime is built only when there is no time string and the timestamp is non-zero; it
        // is stored in localTime, but the derived string is not, so each call rebuilds it.
        // showTimeZone picks getDisplayString over getTimestampStringFromDate.
        if (TextUtils.isEmpty(time) && recorded_at_timestamp != 0) {
            localTime = LocalTime.getInstanceByTime(recorded_at_timestamp, getTimezone());
            return showTimeZone ? localTime.getDisplayString() : localTime.getTimestampStringFromDate();
        }
        return time;
    }

    public String getTimeOnlyDisplay() {
        String time = getRecorded_at();
        // Keeps at most the first 19 characters of recorded_at; with no recorded_at it falls back
        // to getTime().
        return !TextUtils.isEmpty(time) ? time.substring(0, Math.min(time.length(), 19)) : getTime();
    }

    public String getTimezone() {
        // Caches the device's default zone ID the first time the field is found empty.
        if (TextUtils.isEmpty(timezone)) {
            timezone = TimeZone.getDefault().getID();
        }
        return timezone;
    }

    public boolean isFinalize() {
        return finalize;
    }

    public void setFilename(String filename) {
        this.filename = filename;
        if (filename == null) {
            return;
        }
        // Example: "M7_AnnLee_T1.json" is stored as "M7_AnnLee_T1" and splits into mrn "M7", name
        // "AnnLee" and time "T1"; any other number of parts leaves those fields unchanged.
        if (filename.endsWith(".json")) {
            this.filename = filename.replace(".json", "");
        }
        String[] filenameChunks = this.filename.split("_");
        if (filenameChunks != null && filenameChunks.length == 3) {
            setPatient_mrn(filenameChunks[0]);
            setPatient_name(filenameChunks[1]);
            setTime(filenameChunks[2]);
        }
    }

    public void setFinalize(boolean finalize) {
        this.finalize = finalize;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLocalTime(LocalTime localTime) {
        this.localTime = localTime;
    }

    public void setPatient_mrn(String patient_mrn) {
        this.patient_mrn = patient_mrn;
    }

    public void setPatient_name(String patient_name) {
        this.patient_name = patient_name;
    }

    public void setRecorded_at(String recorded_at) {
        this.recorded_at = recorded_at;
    }

    public void setRecorded_at_timestamp(long recorded_at_timestamp) {
        this.recorded_at_timestamp = recorded_at_timestamp;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public int compare(ECGRecord o1, ECGRecord o2) {
        // Ascending by index, unlike compareTo; equal indexes fall back to filename order.
        if (o1.getIndex() == o2.getIndex()) {
            return o1.getFilename().compareTo(o2.getFilename());
        } else if (o1.getIndex() > o2.getIndex()) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public int compareTo(Object o) {
        ECGRecord other = (ECGRecord) o;
        // Descending by index, so index 5 sorts before index 2; equal indexes fall back to
        // filename order.
        if (getIndex() == other.getIndex()) {
            return getFilename().compareTo(other.getFilename());
        } else if (getIndex() < other.getIndex()) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("index:" + getIndex());
        sb.append(", fileName:" + getFilename());
        sb.append(", Recorded_at:" + getRecorded_at());
        sb.append(", Recorded_at_timestamp:" + getRecorded_at_timestamp());
        sb.append(", Patient_mrn:" + getPatient_mrn());
        sb.append(", Patient_name:" + getPatient_name());
        return sb.toString();
    }

}
