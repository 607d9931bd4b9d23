/*
 * Runnable that shows the track-info dialog for one item without any lookup result: only title and
 * description are filled, and the other fields are blanked so no earlier track's values remain. It
 * then swaps dialog 3 for dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76009$17 implements Runnable {
   final AudioItem item;

   final Radio76009 outer;

   Radio76009$17(final Radio76009 radio, AudioItem audioItem) {
      super();
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
	   outer.removeDialog(3);
      this.outer.restoreMainActivity();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.collapseMainActivity();
      this.outer.showingTrackInfo = true;
      outer.prepareTrackInfoDialog();
      outer.showDialog(2);
   }
}
