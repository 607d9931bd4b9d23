/*
 * Relays a stream-info load callback to the outer Radio76011, passing loaded track info along with
 * this item to prepareTrackInfo.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76011$15 implements StreamInfoTask.LoadCallback {
    final Radio76011 outer;
    final AudioItem item;

    Radio76011$15(final Radio76011 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo2 trackInfo2) {
        this.outer.prepareTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(final String html, final int status) {
        // Only statuses -3 and -1 store the error HTML in lastHtml; any other status leaves the
        // previous value untouched.
        if ((status != -3) &&
                (status != -1)) {
            return;
        }
        this.outer.lastHtml = html;
    }
}
