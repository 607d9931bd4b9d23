/*
 * Holds the artist, album and year tags of an audio file, built by read from a retriever that
 * already has its data source set.
 */
package com.pelsazo.Dubstep.Radio;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file, as read by AssetInfoTask and RemoteInfoTask.
 */
class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the retriever's data source, or gives null when it has none.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One present tag is enough to return an info; the missing tags stay null.
        if (info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
