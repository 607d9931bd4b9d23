/*
 * Passes a finished stream-info load for one audio item to the owning activity's showTrackInfo.
 */
package com.pelsazo.Dubstep.Radio;

final class ItemLoadCallback
implements StreamInfoTask.LoadCallback {
    ItemLoadCallback(Radio202874 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        this.owner.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String html, int n) {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml; other codes are
        // ignored.
        if (n != -3 && n != -1) {
            return;
        }
        this.owner.lastBadHtml = html;
    }

    final Radio202874 owner;
    final AudioItem item;
}
