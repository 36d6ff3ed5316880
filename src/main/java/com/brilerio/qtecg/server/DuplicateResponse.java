/*
 * Holds a message and a nested data object with an id; getId reads that id and returns null when
 * no data is present.
 */
package com.brilerio.qtecg.server;

import java.io.Serializable;

public class DuplicateResponse implements Serializable {

    private DuplicateData data;
    private String message;

    public DuplicateData getData() {
        return data;
    }

    public String getId() {
        return getData() == null ? null : getData().id;
    }

    public void setData(DuplicateData data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private class DuplicateData implements Serializable {
        private String id;
    }
}
