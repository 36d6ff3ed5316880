package com.brilerio.qtecg.server;

import java.io.Serializable;

/**
 * The answer to an upload: the sid the server gave the recording.
 */
public class AnalysisObject implements Serializable {

    private String sid;

    public String getSid() {
        return sid;
    }
}
