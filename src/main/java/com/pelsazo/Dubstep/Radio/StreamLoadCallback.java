/*
 * Passes a StreamInfoTask result to the activity: a loaded result goes with the item to
 * Radio81400.showTrackInfo, and an error keeps its text only when its code is -3 or -1.
 */
package com.pelsazo.Dubstep.Radio;

final class StreamLoadCallback implements StreamInfoTask.LoadCallback {
    final Radio81400 radio;
    final AudioItem item;

    StreamLoadCallback(Radio81400 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        Radio81400.showTrackInfo(this.radio, this.item, trackInfo2);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Other error codes are dropped without any effect on the activity.
        if(errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = error;
        }
    }
}// StreamLoadCallback
