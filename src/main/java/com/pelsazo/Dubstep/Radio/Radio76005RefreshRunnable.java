/*
 * Fills the Radio76005 track info fields from the item's own title and description only, blanks
 * every other text field, resets the scroll position to zero, then swaps dialog 3 for dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76005RefreshRunnable implements Runnable {
    Radio76005RefreshRunnable(Radio76005 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override public final void run() {
      radio.removeDialog(3);

      radio.trackInfoTask = null;
      radio.trackInfoItem = null;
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

    final Radio76005 radio;
    final AudioItem item;
  }
