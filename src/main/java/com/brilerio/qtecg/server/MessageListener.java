package com.brilerio.qtecg.server;

/**
 * Interface definition for a callback that receives a code and a message.
 */
public interface MessageListener {

    /**
     * Delivers an id together with its text, which may be null.
     */
    void onMessage(int messageId, String message);

}
