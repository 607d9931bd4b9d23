/*
 * Shared base for the info lookups, typed on plain Object so one field can hold any of them.
 * readTags is the common tag reader. It sets the retriever's data source from either kind of
 * source, builds the info through TrackInfo.read, and releases the retriever on every path.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the track info lookups (StreamInfoTask, AssetInfoTask, RemoteInfoTask). The screens keep
 * whichever one runs in a single field, so the params are plain objects: a stream or file URL, or
 * an AssetFileDescriptor. Results reach the callback on the main thread; a cancelled task
 * delivers nothing.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /**
     * Reads the tags of a file, given as its URL or as an AssetFileDescriptor, or gives null when
     * it has none or cannot be reached or read.
     */
    protected static TrackInfo readTags(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor fd = (AssetFileDescriptor) source;
                // Reads only the asset's own byte range within the descriptor, given by its start
                // offset and length.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else {
                // Any other source is taken as a URL string, with an empty header map.
                retriever.setDataSource((String) source, new HashMap<String, String>());
            }
            // Also null when the file has no artist, album or year.
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when the file cannot be reached or read.
            return null;
        } finally {
            try {
                // Released in finally, so the retriever's resources are freed whether reading
                // succeeded or threw.
                retriever.release();
            } catch (IOException e) {
                // release is declared to throw IOException. Catching it here keeps the method's
                // return value from being replaced.
                e.printStackTrace();
            }
        }
    }
}
