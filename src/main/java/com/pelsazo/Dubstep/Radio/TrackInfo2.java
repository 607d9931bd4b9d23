/*
 * A plain holder for the numbers and song title parsed from a stream server's status page, plus
 * one shared instance for "no statistics".
 */
package com.pelsazo.Dubstep.Radio;

/**
 * Statistics of a live stream's server, as read by StreamInfoTask from its 7.html status page.
 * status is 0 when the server reports the stream offline.
 */
class TrackInfo2 {
    /**
     * The only instance that empty() returns, so an identity comparison recognises it.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts as "" so a fresh instance never gives a null title.
     */
    String songTitle = "";

    /**
     * The one "no statistics" value; callers compare against it by identity.
     */
    static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * The title of the song now playing, "" when the server gives none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
