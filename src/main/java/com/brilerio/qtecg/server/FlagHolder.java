package com.brilerio.qtecg.server;

/**
 * Holds a single boolean flag.
 */
public class FlagHolder {
    private boolean flag;

    public boolean getFlag() {
        return flag;
    }
}
