/*
 * Pairs a note's text with its sid; getFileName appends "_note", so sid "42" gives "42_note" and a
 * null sid gives "null_note".
 */
package com.brilerio.qtecg.server;

import java.io.Serializable;

public class Notes implements Serializable {

    private String sid;
    private String note;

    public String getNote() {
        return note;
    }

    public String getSid() {
        return sid;
    }

    public static String getFileName(String sid) {
        return sid + "_note";
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

}
