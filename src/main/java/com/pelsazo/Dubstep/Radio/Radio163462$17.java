/*
 * Shows the track-info dialog for one audio item from its own title and description alone, with
 * artist, album, year and Shoutcast left empty.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio163462$17 implements Runnable {
   final Radio163462 activity;
   final AudioItem item;

   Radio163462$17(Radio163462 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfoDialog();
      // Here the dialog is prepared before the fields are filled, and updateTrackInfoViews then
      // writes the values into the views.
      this.activity.prepareTrackInfoDialog();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
