/*
 * A serializable holder of five string values, each with a plain getter and setter; JsonFileData
 * stores one as recording_info and appends its text to its own toString.
 */
package com.brilerio.qtecg.file;

import java.io.Serializable;

public class RecordingInfo implements Serializable {

    private String model_name;

    private String os_version;

    private String app_version;

    private String recorder_sn; //Recorder Serial No.

    private String fw_version;

    public String getApp_version() {
        return app_version;
    }

    public String getFw_version() {
        return fw_version;
    }

    public String getModel_name() {
        return model_name;
    }

    public String getOs_version() {
        return os_version;
    }

    public String getRecorder_sn() {
        return recorder_sn;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setFw_version(String fw_version) {
        this.fw_version = fw_version;
    }

    public void setModel_name(String model_name) {
        this.model_name = model_name;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    public void setRecorder_sn(String recorder_sn) {
        this.recorder_sn = recorder_sn;
    }


    /**
     * Prints recorder_sn and fw_version first, then the other three, one name:value pair per line.
     * Unset values print as "null", and the last pair has no trailing newline.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("recorder_sn:" + recorder_sn + "\n");
        sb.append("fw_version:" + fw_version + "\n");

        sb.append("model_name:" + model_name + "\n");
        sb.append("os_version:" + os_version + "\n");
        sb.append("app_version:" + app_version);
        return sb.toString();
    }
}
