/*
 * Holds the single id field a server response carries, read through getId.
 */
package com.brilerio.qtecg.server;

import java.io.Serializable;

public class IdObject implements Serializable {

    private String id;

    public String getId() {
        return id;
    }
}
