/*
 * Each method works on one cached item named by its key. StatusListener is the callback shape for
 * an item's status changes.
 */
package com.pelsazo.Dubstep.Radio;

/**
 * Per-item cache operations of the audio cache, implemented by AudioCacheService. Items are keyed
 * by their track URI.
 */
public interface PlaylistLoader {

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.CacheState status);

    /**
     * Takes the same key as the progress and status setters above.
     */
    void cancelDownload(String key);

    /**
     * @return The full path of the item's cached file.
     */
    String getItemPath(String key);

    /**
     * Told of every change of an item's status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
