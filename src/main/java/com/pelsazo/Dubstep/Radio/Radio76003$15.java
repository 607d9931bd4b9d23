/*
 * On success, passes the stored item and the TrackInfo2 to Radio76003.access$3100; on failure,
 * saves the returned text into radio.lastBadHtml only for codes -1 and -3.
 */
package com.pelsazo.Dubstep.Radio;

final class StreamInfoListener implements TrackInfoFetcher.LoadCallback {
    final Radio76003 radio;
    final AudioItem item;

    StreamInfoListener(Radio76003 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
        Radio76003.access$3100(this.radio, this.item, trackInfo2);
    }

    @Override
    public final void onLoadFailed(String str, int i) {
        // Only these error codes keep the returned page.
        switch (i) {
            case -3:
            case -1:
                this.radio.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
