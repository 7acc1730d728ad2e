package com.oblemex.elaid.alagate;

/**
 * One cached URI: its key (the URI), the local path of its file, whether the file is cached,
 * its status and its download progress.
 */
public class CacheItem {
    /**
     * Stored in cache files by name; renaming a constant breaks reading older files.
     */
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The same string as the item's key in its map.
     */
    final String key;
    // Changed by the map on the service's thread and read by the savers on theirs
    volatile String path = "";
    volatile boolean cached;
    volatile State status = State.READY;
    volatile int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Returns an item with no key, not cached and READY
     */
    public static CacheItem empty() {
        // A key of "" tells callers that no item was found.
        return new CacheItem("");
    }

    public String getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    public boolean isCached() {
        return cached;
    }

    public State getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
