/*
 * Shows dialog 2 for one item using only its title and description, like Radio75998$16 does with
 * null info.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio75998$17 implements Runnable {
  final AudioItem item;
  final Radio75998 radio;

  Radio75998$17(Radio75998 f, AudioItem audioitem) {
    radio = f;
    item = audioitem;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.pendingTrackInfoItem = null;

    // Every other field is blanked so nothing from a previously shown item leaks in.
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
