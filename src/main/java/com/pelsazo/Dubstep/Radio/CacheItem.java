/*
 * Holds the mutable cache record of one track, read and written through public fields; create()
 * returns a record in state NONE, not saved, with no file name and zero progress.
 */
package com.pelsazo.Dubstep.Radio;

/**
 * Cache record of one track URI: its status, whether its file is saved in the cache, the file's
 * name in the cache directory and the download progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean saved;
    public String fileName;
    public int progress;

    public static CacheItem create() {
        return new CacheItem();
    }
}
