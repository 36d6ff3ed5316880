package com.brilerio.qtecg.server;

import java.io.Serializable;

public class DuplicateResponse implements Serializable {

    private DuplicateData data;
    private String message;

    public DuplicateData getData() {
        return data;
    }

    /**
     * Always returns null, whatever data holds.
     */
    public String getId() {
        getData();
        return null;
    }

    /**
     * The argument is discarded, so data stays as it was.
     */
    public void setData(DuplicateData data) {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private class DuplicateData {
    }
}
