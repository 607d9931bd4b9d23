package com.pelsazo.Dubstep.Radio;

/**
 * Passes loaded stream stats to the activity. On error, it records the URL only for status codes
 * -1 and -3.
 */
final class StreamInfoLoadCallback implements StreamInfoTask.LoadCallback {

    final Radio76013 radio;
    final AudioItem item;

    StreamInfoLoadCallback(final Radio76013 radio, final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo2 stats) {

        this.radio.prepareTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(final String url, final int statusCode) {

        // Only these error codes remember the failing URL
        switch (statusCode) {

        // -1 and -3 share the same handling. Any other code leaves lastBadHtml unchanged.
        case -1: {

            this.radio.lastBadHtml = url;
            break;
        }
        case -3: {

            this.radio.lastBadHtml = url;
            break;
        }
        default: {
            break;
        }
        }
    }
}
