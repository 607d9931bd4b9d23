package com.pelsazo.Dubstep.Radio;

final class Radio76014$17
  implements Runnable
{
  final Radio76014 radio;
  final AudioItem item;

  Radio76014$17(Radio76014 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the same details as a null track-info result, but clears the pending item before the
    // fields are filled.
    radio.removeDialog(3);
    radio.pendingTask = null;
    radio.pendingItem = null;
    radio.trackInfoTitle = this.item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
