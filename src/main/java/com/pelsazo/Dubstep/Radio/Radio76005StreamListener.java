/*
 * Routes one item's stream info results back to the Radio76005: on success it shows the track
 * info, and on error it only records the returned HTML.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76005StreamListener implements StreamInfoTask.LoadCallback
    {
    Radio76005StreamListener(Radio76005 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 receivedStreamStats) {
      radio.showTrackInfo(item, receivedStreamStats);
    }

    @Override
    public final void onError(String html, int streamType) {
      // Only the stream types -3 and -1 keep the returned HTML.
      if (streamType != -3 && streamType != -1) {
        return;
      }
      // Only one HTML string is kept, so each later error of these types overwrites the previous
      // one.
      radio.lastBadHtml = html;
    }

    final Radio76005 radio;

    final AudioItem item;
  }
