/*
 * Holds a recorder's hardware and firmware version strings.
 */
package com.brilerio.qtecg.server;

import android.text.TextUtils;

import java.io.Serializable;

public class RecorderVersion implements Serializable {

    private static final int FW_VERSION_PREFIX_LENGTH = 7;
    private String hw_version;
    private String fw_version;

    public String getFw_version() {
        // Firmware versions longer than seven characters keep only their first seven, so
        // "1.2.3-beta" gives "1.2.3-b"; empty or null values pass unchanged.
        if (!TextUtils.isEmpty(fw_version) && fw_version.length() > FW_VERSION_PREFIX_LENGTH) {
            return fw_version.substring(0, FW_VERSION_PREFIX_LENGTH);
        } else return fw_version;
    }

    public String getHw_version() {
        // Stores "" in place of null, so callers never get null.
        if (hw_version == null) {
            hw_version = "";
        }
        return hw_version;
    }

    public void setFw_version(String fw_version) {
        this.fw_version = fw_version;
    }

    public void setHw_version(String hw_version) {
        this.hw_version = hw_version;
    }
}
