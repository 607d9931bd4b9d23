/*
 * Shows track info built only from the item's title and description, leaving the other fields
 * empty, in place of dialog 3.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76010$17 implements Runnable {
	final Radio76010 radio;
	final AudioItem item;

	Radio76010$17(Radio76010 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);

		this.radio.clearTrackInfo();
		
		// The menu is refreshed here, before showingTrackInfo is set to true, unlike the callback
		// that fills the fields from track info.
		this.radio.refreshTrackInfoMenu();
		
		this.radio.trackInfoTitle = this.item.title;

		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";

		this.radio.trackInfoDescription = this.item.description;

		this.radio.refreshTrackInfoView();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
