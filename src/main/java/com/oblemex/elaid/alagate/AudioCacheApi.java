package com.oblemex.elaid.alagate;

/**
 * The calls that a bound client makes on the audio cache (see AudioCacheService).
 */
public interface AudioCacheApi {
    /**
     * Downloads the URI into the cache unless it's already there. Returns false if the download
     * could not be started.
     */
    boolean downloadIfNeeded(String fromUri);

    /**
     * Sets the status of the item with the given key
     */
    void setItemStatus(String key, CacheItem.State status);

    /**
     * Sets whether the item with the given key is cached
     */
    void setItemFlag(String key, boolean isAudibleFlag);

    /**
     * Sets the download progress of the item with the given key, in percent
     */
    void setItemProgress(String key, int progressPercent);

    /**
     * Deletes the cached file of the given URI. Returns true if the item was cached.
     */
    boolean deleteItem(String fromUri);

    /**
     * Returns the item with the given key, or an empty item if there is none
     */
    CacheItem getItem(String key);

    /**
     * Returns true if there is an item with the given key
     */
    boolean hasItem(String key);

    /**
     * Returns true if the item with the given key is cached
     */
    boolean isItemCached(String key);

    /**
     * Returns the local path of the item with the given key, or "" if there is none
     */
    String getItemPath(String key);
}
