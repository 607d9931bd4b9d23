/*
 * Runnable that fills the radio activity's track-info fields from the AudioItem alone, blanking
 * artist, album, year and Shoutcast text, then closes dialog 3 and shows dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio264421 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio264421 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
        // The view is refreshed here, before the new fields are assigned.
        radio.refreshTrackInfoView();
	    radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "" ;
		radio.trackInfoAlbum = "" ;
		radio.trackInfoYear = "" ;
        radio.trackInfoShoutcast = "" ;
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();        
        radio.showingTrackInfo = true ;
        radio.showDialog(2);
	}

}
