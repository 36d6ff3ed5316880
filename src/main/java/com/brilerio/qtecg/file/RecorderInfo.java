/*
 * A serializable holder of four string values, sn, bt_mac, ble_mac and fw_version, each with a
 * plain getter and setter and null until set.
 */
package com.brilerio.qtecg.file;

import java.io.Serializable;

public class RecorderInfo implements Serializable {

    private String sn; //Recorder Serial No.

    private String bt_mac;

    private String ble_mac;

    private String fw_version;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getFw_version() {
        return fw_version;
    }

    public void setFw_version(String fw_version) {
        this.fw_version = fw_version;
    }

    public String getBt_mac() {
        return bt_mac;
    }

    public void setBt_mac(String bt_mac) {
        this.bt_mac = bt_mac;
    }

    public String getBle_mac() {
        return ble_mac;
    }

    public void setBle_mac(String ble_mac) {
        this.ble_mac = ble_mac;
    }
}
