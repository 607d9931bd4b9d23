/*
 * Track-info callback that closes dialog 3, clears the activity's info task and pending item,
 * fills the info fields from the item and the returned track, and opens dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76004$16 implements TrackInfoCallback {
	final Radio76004 radio;
	final AudioItem item;

	Radio76004$16(Radio76004 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		this.radio.removeDialog(3);

		this.radio.infoTask = null;

		this.radio.infoTitle = this.item.title;
		// A null track still opens the dialog, with empty artist, album and year.
		if (track != null) {
			this.radio.infoArtist = track.artist;
			this.radio.infoAlbum = track.album;
			this.radio.infoYear = track.year;
		} else {
			this.radio.infoArtist = "";
			this.radio.infoAlbum = "";
			this.radio.infoYear = "";
		}
		this.radio.infoComment = "";
		this.radio.infoUrl = this.item.uri;

		this.radio.trackInfoScrollY = 0;
		this.radio.showingInfo = true;

		this.radio.pendingItem = null;

		this.radio.showDialog(2);
	}
}
