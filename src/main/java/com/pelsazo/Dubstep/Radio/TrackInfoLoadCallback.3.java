/*
 * Callback for an HttpLoader track-info request: a success goes to Radio76007.showTrackInfo, and
 * an error only records its text.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoLoadCallback implements HttpLoader.LoadCallback {
  final Radio76007 radio;
  final AudioItem item;
  
  TrackInfoLoadCallback(final Radio76007 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(final TrackInfo2 trackInfo) {
    Radio76007.showTrackInfo(radio, item, trackInfo);
  }

  @Override
  public final void onError(final String errorStr, final int errno) {
    // Only errno -3 and -1 store errorStr in lastBadHtml. Other codes are ignored.
    switch (errno) {
      case -3:
      case -1:
      {
        radio.lastBadHtml = errorStr;
      }
      break;
    }
  }
}
