/*
 * Connects a StreamInfoTask load to radio: loaded stats go to deliverTrackInfo together with the
 * bound item.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76016StreamCallback implements StreamInfoTask.LoadCallback {
    final Radio76016 radio;
    final AudioItem item;

    Radio76016StreamCallback(Radio76016 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 streamStats) {
        Radio76016.deliverTrackInfo(radio, item, streamStats);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
        // ignored here.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
