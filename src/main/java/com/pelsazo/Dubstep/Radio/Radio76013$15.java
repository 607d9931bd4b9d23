package com.pelsazo.Dubstep.Radio;

/**
 * Passes loaded stream stats to the activity. On error, it records the URL only for status codes
 * -1 and -3.
 */
final class StreamInfoLoadCallback implements StreamStatsLoader.LoadCallback {

    final Radio76013 radio;
    final AudioItem item;

    StreamInfoLoadCallback(final Radio76013 radio, final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamStats stats) {

        this.radio.onStreamStatsLoaded(this.item, stats);
    }

    @Override
    public final void onError(final String url, final int statusCode) {

        // Only these error codes remember the failing URL
        switch (statusCode) {

        // -1 and -3 share the same handling. Any other code leaves streamErrorUrl unchanged.
        case -1: {

            this.radio.streamErrorUrl = url;
            break;
        }
        case -3: {

            this.radio.streamErrorUrl = url;
            break;
        }
        default: {
            break;
        }
        }
    }
}
