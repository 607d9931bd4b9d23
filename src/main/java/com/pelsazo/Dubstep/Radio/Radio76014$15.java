/*
 * Passes a stream-info lookup for one audio item back to the activity: a result goes to
 * prepareTrackInfo, and only error codes -3 and -1 store the returned HTML in lastBadHtml.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76014$15
  implements StreamInfoTask.LoadCallback
{
  final Radio76014 radio;
  final AudioItem item;

  Radio76014$15(Radio76014 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo)
  {
    this.radio.prepareTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode != -3) && (errorCode != -1))
      return;
    this.radio.lastBadHtml = html;
  }
}
