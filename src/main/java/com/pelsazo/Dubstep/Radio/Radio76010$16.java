/*
 * Fills the radio's track-info fields when track info arrives. The title and description always
 * come from the item, while artist, album and year come from the info or become empty strings when
 * it is null. Dialog 3 is removed and dialog 2 is shown.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76010$16 implements TrackInfoCallback {
	final Radio76010 radio;
	final AudioItem item;

	Radio76010$16(Radio76010 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
			this.radio.removeDialog(3);

			this.radio.clearTrackInfo();
			
			this.radio.trackInfoTitle = this.item.title;
			
			if (null != trackInfo) {
				this.radio.trackInfoArtist = trackInfo.artist;
				this.radio.trackInfoAlbum = trackInfo.album;
				this.radio.trackInfoYear = trackInfo.year;
			} else {
				this.radio.trackInfoArtist = "";
				this.radio.trackInfoAlbum = "";
				this.radio.trackInfoYear = "";
			}
			this.radio.trackInfoShoutcast = "";

			this.radio.trackInfoDescription = this.item.description;
			
			this.radio.refreshTrackInfoView();
			// The flag is set before the menu refresh so the menu sees that track info is showing.
			this.radio.showingTrackInfo = true;
			this.radio.refreshTrackInfoMenu();
			this.radio.showDialog(2);
	}
}
