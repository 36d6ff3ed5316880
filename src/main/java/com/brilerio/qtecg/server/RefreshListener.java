package com.brilerio.qtecg.server;

/**
 * Interface definition for a callback to be invoked to refresh data.
 */
public interface RefreshListener {
    /**
     * Called when the data should be reloaded.
     */
    void onRefresh();
}
