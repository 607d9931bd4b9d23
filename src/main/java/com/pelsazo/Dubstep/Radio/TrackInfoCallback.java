/*
 * Callback interface through which the tag lookup tasks deliver their result.
 */
package com.pelsazo.Dubstep.Radio;

/**
 * Receives the tags found by AssetInfoTask or RemoteInfoTask, on the main thread. The info is
 * null when the file has no tags or could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
