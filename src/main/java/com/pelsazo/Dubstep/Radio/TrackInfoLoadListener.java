/*
 * Callback for a StreamInfoTask that passes a successful result to showTrackInfo on the activity,
 * keeping the HTML body only for error codes -3 and -1.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoLoadListener implements StreamInfoTask.LoadCallback {
    final Radio264422 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio264422 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStats stats)
    {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String bodyHtml, int errorCode)
    {
        // Any other error code is ignored, and lastBadHtml keeps its earlier value.
        switch (errorCode) {
        case -3:
        case -1:
            radio.lastBadHtml = bodyHtml;
            break;
        }
    }
}
