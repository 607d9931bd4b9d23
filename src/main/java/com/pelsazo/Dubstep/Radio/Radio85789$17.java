/*
 * Shows dialog 2 with only the item's title and description, with artist, album, year and
 * shoutcast set to empty strings.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio85789$17 implements Runnable {
     
     Radio85789$17(
	 	Radio85789 parent, AudioItem item) {
         this.radio = parent;
         this.item = item;
     }

     final Radio85789 radio;
     final AudioItem item;

     @Override
     public final void run() {
         radio.removeDialog(3);
		radio.showTrackInfoInCurrentActivity();
		// Runs here before the fields are set, unlike Radio85789$16, which runs it after updating
		// them.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoView2();
		radio.showingTrackInfo = true;
		// Track info dialog
		radio.showDialog(2);
     }
 }
