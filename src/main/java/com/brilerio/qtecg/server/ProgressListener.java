package com.brilerio.qtecg.server;

/**
 * Interface definition for a callback to be invoked to notify progress updates.
 */

public interface ProgressListener {

    /**
     * Gives the string resource id of the message to show, such as R.string.server_error.
     */
    void onProgress(int messageId);

}
