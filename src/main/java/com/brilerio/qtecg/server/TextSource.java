/*
 * Serializable text holder whose getText always returns null.
 */
package com.brilerio.qtecg.server;

import java.io.Serializable;

public class TextSource implements Serializable {

    public TextSource() {
    }

    public String getText() {
        return null;
    }

}
