/*
 * Holds one history entry: an int type plus a display key and a search key. The three-argument
 * constructor sets all three through the setters, or each can be set on its own.
 */
package com.brilerio.qtecg.profile;

import java.io.Serializable;

public class HistoryObject implements Serializable {

    /**
     * Known type values; setType stores any int without checking it, so nothing limits type to
     * these two.
     */
    public static final int TYPE_HISTORY_WORDS = 1;
    public static final int TYPE_HISTORY_PATIENT = 2;
    private int type;
    private String displayKey;
    private String searchKey;

    public HistoryObject() {
    }

    public HistoryObject(int type, String displayKey, String searchKey) {
        setType(type);
        setDisplayKey(displayKey);
        setSearchKey(searchKey);
    }

    public String getDisplayKey() {
        return displayKey;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public int getType() {
        return type;
    }

    public void setDisplayKey(String displayKey) {
        this.displayKey = displayKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void setType(int type) {
        this.type = type;
    }
}
