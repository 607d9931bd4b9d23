/*
 * Reads an asset's tags with readTags in the background and delivers the TrackInfo, or null, to
 * the callback when the task finishes.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as the AssetFileDescriptor passed to execute, and hands
 * them (or null) to the callback. The descriptor is closed when done.
 */
class AssetInfoTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
        try {
            return readTags(fd);
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                // A failed close is only printed, and the tags already read are still returned.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
