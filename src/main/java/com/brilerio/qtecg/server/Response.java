package com.brilerio.qtecg.server;

import java.io.Serializable;

/**
 * A plain acknowledgement from the server.
 */
public class Response implements Serializable {

    private String message;

    @Override
    public String toString() {
        return message;
    }
}
