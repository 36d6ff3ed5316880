/*
 * Holds a selection's sid; getFileName appends "_selection", so sid "42" gives "42_selection".
 */
package com.brilerio.qtecg.server;

import java.io.Serializable;

public class Selection implements Serializable {

    private String sid;

    public String getSid() {
        return sid;
    }

    public static String getFileName(String sid) {
        return sid + "_selection";
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

}
