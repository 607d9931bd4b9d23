/*
 * Shows the track-info dialog for an item using only its title and description, blanking artist,
 * album, year and shoutcast.
 */
package com.pelsazo.Dubstep.Radio;

final class ShowTrackInfoRunnable implements Runnable {
  private final Radio76007 radio;
  private final AudioItem item;
  
  ShowTrackInfoRunnable(final Radio76007 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio76007.hideTrackInfoProgress(radio);
    Radio76007.prepareTrackInfoDialog(radio);
    // The fields are set before updateTrackInfoText, which builds the dialog text from them.
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio76007.updateTrackInfoText(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
