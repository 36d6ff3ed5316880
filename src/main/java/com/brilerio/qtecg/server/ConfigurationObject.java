/*
 * ErrorResponse subclass that also carries a list of RecorderVersion entries as its data.
 */
package com.brilerio.qtecg.server;

import java.util.List;

public class ConfigurationObject extends ErrorResponse {

    private List<RecorderVersion> data;

    public List<RecorderVersion> getData() {
        return data;
    }

    public void setData(List<RecorderVersion> data) {
        this.data = data;
    }
}
