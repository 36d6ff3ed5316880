/*
 * Models one recording: patient and recording text fields, timing values, a list of ECGData
 * samples, an optional MeasurementData and RecordingInfo, and flags such as leadoff and selected.
 * Besides plain accessors, it derives data from the sample list. getBPM passes unscaled L2 values
 * through HeartRateCalc. The getTransformedDataList methods divide every channel by PROPORTION,
 * optionally filter each channel with HeartRateCalc.preprocess, and return new ECGData objects for
 * drawing. setLocalTime fills the timing fields from a LocalTime, and getExistenceParameterString
 * turns the timestamp and recording group into a query-style string.
 */
package com.brilerio.qtecg.file;

import android.text.TextUtils;

import app.util.Log2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.signal.HeartRateCalc;

public class JsonFileData implements Serializable {

    /**
     * The divisor that transform(double) applies to every channel value; for example, 1000 becomes
     * 40.
     */
    public static final double PROPORTION = 25.0;

    /*Property*/
    private String DOB;
    private String Gender;
    private String MRN;
    private String Name;
    private String Size;
    private String SID;
    private String Time;

    private String patientId;

    private String timezone;
    private String recorded_at;
    private String recording_group;
    private String first_name;
    private String last_name;
    private long recorded_at_timestamp;
    private MeasurementData MeasurementData;
    private List<ECGData> ECGData;
    private RecordingInfo recording_info;


    private boolean allow_lead_off;
    private boolean selected;
    private String initial_note;
    private boolean[] leadoff;
    /**
     * -1 means no index has been set; toString leaves the field out while it holds -1.
     */
    private int long_term_recording_index=-1;
    /**
     * These key names are used by getExistenceParameterString, with EQUALS and AND as its
     * separators.
     */
    private static final String KEY_RECORDED_AT_TIMESTAMP = "recorded_at_timestamp";

    private static final String KEY_RECORD_GROUP = "recording_group";
    private static final String EQUALS = "=";
    private static final String AND = "&";

    public String getDOB() {
        return this.DOB;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getGender() {
        return this.Gender;
    }

    public String getMRN() {
        return this.MRN;
    }

    public String getName() {
        return this.Name;
    }

    public String getSize() {
        return this.Size;
    }

    public String getLast_name() {
        return this.last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getFirst_name() {
        return this.first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getSID() {
        return this.SID;
    }

    public String getTime() {
        return this.Time;
    }

    public String getTimezone() {
        return timezone;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so in either case the Time string is
     * returned. When both were filled by setLocalTime, Time uses a different format from
     * recorded_at.
     */
    public String getRecorded_at() {
        if (TextUtils.isEmpty(this.recorded_at))
            return this.getTime();
        return this.recorded_at;
    }

    public long getRecorded_at_timestamp() {
        return recorded_at_timestamp;
    }

    public String getRecording_group() {
        return recording_group;
    }

    public RecordingInfo getRecording_info() {
        return recording_info;
    }

    public void setInitial_note(String initial_note) {
        this.initial_note = initial_note;
    }

    public String getInitial_note() {
        return this.initial_note;
    }

    /**
     * Returns the stored array itself, so writes through it change this object.
     */
    public boolean[] getLeadoff() {
        return this.leadoff;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns -1 when there are no samples or when preprocessing yields nothing. Otherwise it
     * returns HeartRateCalc.estimateHeartRate applied to the filtered L2 series.
     */
    public int getBPM(){
        if ((this.ECGData == null) || (this.ECGData.size()==0)){
            return -1;
        }

        double[] rawData = new double[this.ECGData.size()];
        int index = 0;

        for (ECGData data : this.ECGData) {
            // L2 is taken as stored, without dividing by PROPORTION, unlike the filtered drawing
            // path, which scales before preprocessing.
            rawData[index++] = data.getL2();
        }

        double[] filteredData = HeartRateCalc.preprocess(rawData);

        if ((filteredData == null) || (filteredData.length<=0)){
            return -1;
        }

        return HeartRateCalc.estimateHeartRate(filteredData);
    }

    /**
     * Raw data, transform from 'uV' to 'mm' (L2:750uV=30mm)
     */
    public List<ECGData> getTransformedDataList() {
        // A fresh list is built on each call; with no sample list it stays empty rather than null.
        List<ECGData> list = new ArrayList<ECGData>();
        if (this.ECGData == null)
            return list;

        for (ECGData data : this.ECGData) {
            list.add(transform(data));
        }
        return list;
    }

    /**
     * Get wave form to draw
     */
    public List<ECGData> getTransformedDataList(boolean filter) {
        List<ECGData> list = new ArrayList<ECGData>();
        if (this.ECGData == null)
            return list;

        // Without the filter flag, this matches getTransformedDataList(): scaling only, with rawL2
        // kept.
        if (filter == false){
            for (ECGData data : this.ECGData) {
                list.add(transform(data));
            }
            return list;
        }

        // With the filter on, each channel is first scaled into its own array, then filtered
        // separately through HeartRateCalc.preprocess, and the outputs are reassembled sample by
        // sample.
        double[] L1Array = new double[this.ECGData.size()];
        double[] L2Array = new double[this.ECGData.size()];
        double[] L3Array = new double[this.ECGData.size()];
        double[] aVLArray = new double[this.ECGData.size()];
        double[] aVRArray = new double[this.ECGData.size()];
        double[] aVFArray = new double[this.ECGData.size()];

        double[] V1Array = new double[this.ECGData.size()];
        double[] V2Array = new double[this.ECGData.size()];
        double[] V3Array = new double[this.ECGData.size()];
        double[] V4Array = new double[this.ECGData.size()];
        double[] V5Array = new double[this.ECGData.size()];
        double[] V6Array = new double[this.ECGData.size()];

        int index=0;
        for (ECGData data : this.ECGData) {
            V1Array[index] =  transform(data.getV1());
            V2Array[index] =  transform(data.getV2());
            V3Array[index] =  transform(data.getV3());
            V4Array[index] =  transform(data.getV4());
            V5Array[index] =  transform(data.getV5());
            V6Array[index] =  transform(data.getV6());

            aVFArray[index] =  transform(data.getaVF());
            aVLArray[index] =  transform(data.getaVL());
            aVRArray[index] =  transform(data.getaVR());

            L1Array[index] =   transform(data.getL1());
            L2Array[index] =   transform(data.getL2());
            L3Array[index] =   transform(data.getL3());
            index++;
        }

        double[] V1FilteredArray = HeartRateCalc.preprocess(V1Array);
        double[] V2FilteredArray = HeartRateCalc.preprocess(V2Array);
        double[] V3FilteredArray = HeartRateCalc.preprocess(V3Array);
        double[] V4FilteredArray = HeartRateCalc.preprocess(V4Array);
        double[] V5FilteredArray = HeartRateCalc.preprocess(V5Array);
        double[] V6FilteredArray = HeartRateCalc.preprocess(V6Array);
        double[] aVFFilteredArray = HeartRateCalc.preprocess(aVFArray);
        double[] aVLFilteredArray = HeartRateCalc.preprocess(aVLArray);
        double[] aVRFilteredArray = HeartRateCalc.preprocess(aVRArray);
        double[] L1FilteredArray = HeartRateCalc.preprocess(L1Array);
        double[] L2FilteredArray = HeartRateCalc.preprocess(L2Array);
        double[] L3FilteredArray = HeartRateCalc.preprocess(L3Array);

        // The output length follows the input sample count, and each filtered array is read at the
        // same index. rawL2 is never set here, so it stays 0.0 in the filtered result.
        for (index =0;index<L1Array.length;index++){
            ECGData data = new ECGData();
            data.setaVF(aVFFilteredArray[index]);
            data.setaVL(aVLFilteredArray[index]);
            data.setaVR(aVRFilteredArray[index]);
            data.setL1(L1FilteredArray[index]);
            data.setL2(L2FilteredArray[index]);
            data.setL3(L3FilteredArray[index]);

            data.setV1(V1FilteredArray[index]);
            data.setV2(V2FilteredArray[index]);
            data.setV3(V3FilteredArray[index]);
            data.setV4(V4FilteredArray[index]);
            data.setV5(V5FilteredArray[index]);
            data.setV6(V6FilteredArray[index]);

            list.add(data);
        }

        return list;
    }

    /**
     * Returns the internal list, not a copy, and it may be null.
     */
    public List<ECGData> getDataList(){
        return this.ECGData;
    }

    /**
     * Builds "recorded_at_timestamp=<secs>&recording_group=<group>". For example, timestamp 42 and
     * group "A" give "recorded_at_timestamp=42&recording_group=A", and a null group is written as
     * the text "null".
     */
    public String getExistenceParameterString(){

        StringBuilder para = new StringBuilder();
        para.append(KEY_RECORDED_AT_TIMESTAMP).append(EQUALS).append(recorded_at_timestamp);
        para.append(AND)
                .append(KEY_RECORD_GROUP).append(EQUALS).append(recording_group);

        Log2.verbose("RestClientUsage","existence.param:"+para.toString());

        return para.toString();
    }

    /*  get drawable data (uV to mm)     */
    public static ECGData transform(ECGData data) {
        // Always builds a new object and only reads the input, which must not be null.
        ECGData result = new ECGData();
        result.setL1(transform(data.getL1()));
        result.setL2(transform(data.getL2()));
        result.setL3(transform(data.getL3()));
        result.setaVF(transform(data.getaVF()));
        result.setaVL(transform(data.getaVL()));
        result.setaVR(transform(data.getaVR()));
        result.setV1(transform(data.getV1()));
        result.setV2(transform(data.getV2()));
        result.setV3(transform(data.getV3()));
        result.setV4(transform(data.getV4()));
        result.setV5(transform(data.getV5()));
        result.setV6(transform(data.getV6()));
        // rawL2 receives the input's unscaled L2, not its rawL2; for example, L2 750 gives L2 30
        // and rawL2 750.
        result.setRawL2(data.getL2());
        return result;
    }

    private static double transform(double value) {
        return value/PROPORTION;
    }

    public MeasurementData getMeasurementData(){
        return this.MeasurementData;
    }

    public boolean isAllow_lead_off() {
        return allow_lead_off;
    }

    public int getLongTermRecordingIndex(){
        return long_term_recording_index;
    }

    public void setDOB(String dob) {
        this.DOB = dob;
    }

    public void setAllow_lead_off(boolean allow_lead_off) {
        this.allow_lead_off = allow_lead_off;
    }

    public void setGender(String gender) {
        this.Gender = gender;
    }

    public void setLeadoff(boolean[] leadoff) {
        this.leadoff = leadoff;
    }

    /**
     * A null time leaves every field unchanged. recorded_at gets the LocalTime display string with
     * its zone offset, while Time gets "yyyy-MM-dd HH:mm:ss" formatted in the JVM default time
     * zone.
     */
    public void setLocalTime(LocalTime time) {
        if (time==null)
            return;
        setRecorded_at(time.getDisplayString());
        setRecorded_at_timestamp(time.getTimestampInSecs());
        setTimezone(time.getTimezoneId());

        this.setTime(time.getTimestampStringFromDate());
    }

    public void setMRN(String mrn) {
        this.MRN = mrn;
    }

    public void setMeasurementData(MeasurementData measurementData) {
        this.MeasurementData = measurementData;
    }

    /**
     * The elements are copied into a new list, so later adds or removals on the caller's list do
     * not show here, though the ECGData objects themselves are shared. The list must not be null.
     */
    public void setDataList(List<ECGData> list) {
        this.ECGData = new ArrayList<>();
        this.ECGData.addAll(list);
    }

    public void setName(String name) {
        this.Name = name;
    }

    public void setSID(String sid) {
        this.SID = sid;
    }

    public void setSize(String size) {
        this.Size = size;
    }

    public void setTime(String time) {
        this.Time = time;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setRecorded_at(String recorded_at) {
        this.recorded_at = recorded_at;
    }

    public void setRecorded_at_timestamp(long recorded_at_timestamp) {
        this.recorded_at_timestamp = recorded_at_timestamp;
    }

    public void setRecording_group(String recording_group) {
        this.recording_group = recording_group;
    }

    public void setRecording_info(RecordingInfo recording_info) {
        this.recording_info = recording_info;
    }

    public void setLongTermRecordingIndex(int index){
        this.long_term_recording_index=index;
    }

    /**
     * Samples appear only as a count, and measurement and recording info are appended through
     * their own toString when present.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Gender:" + Gender + "\n");
        sb.append("DOB:" + DOB + "\n");
        sb.append("Size:" + Size + "\n");
        sb.append("MRN:" + MRN + "\n");
        sb.append("Name:" + Name + "\n");

        sb.append("Time:" + Time + "\n");

        sb.append("SID:" + SID + "\n");

        if (this.MeasurementData != null) {
            sb.append(this.MeasurementData.toString());
        }

        if (this.ECGData != null) {
            sb.append("ECGData.size:" + this.ECGData.size());
        }

        sb.append("recording_group:" + recording_group + "\n");

        if (long_term_recording_index!=-1){
            sb.append("long_term_recording_index:"+long_term_recording_index);
        }

        sb.append("selected:" + selected + "\n");
        sb.append("initial_note:" + initial_note + "\n");

        if (this.recording_info!=null){
            sb.append(recording_info.toString());
        }

        return sb.toString();
    }
}
