package com.oblemex.elaid.alagate;

/**
 * Receives the status changes of cache items.
 */
public interface StatusListener {
    /**
     * The map passes the item's key as the first argument, on the thread that set the status.
     */
    void onStatusChanged(String filename, CacheItem.State status);
}
