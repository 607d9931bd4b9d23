/*
 * Callback for one stream-info lookup: a successful load shows that item's track info, while error
 * codes -1 and -3 store the returned text in lastBadHtml.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio75998$15 implements StreamInfoTask.LoadCallback {
  final AudioItem item;
  final Radio75998 radio;

  Radio75998$15(Radio75998 f, AudioItem audioitem)
  {
    radio = f;
    item = audioitem;
  }

  @Override
  public final void onError(String s, int i) {
    switch (i) {
    default:
      break;

    case -1: 
    case -3: 
      radio.lastBadHtml = s;
      break;
    }
  }

  @Override
  public final void onLoaded(TrackInfo2 trackinfo2) {
    radio.showTrackInfo(item, trackinfo2);
  }
}
