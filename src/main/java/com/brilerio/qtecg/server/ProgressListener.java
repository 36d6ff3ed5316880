package com.brilerio.qtecg.server;

/**
 * Interface definition for a callback to be invoked to notify progress updates.
 */

public interface ProgressListener {

    /**
     * The scale of progress is up to the caller.
     */
    void onProgress(int progress);

}
