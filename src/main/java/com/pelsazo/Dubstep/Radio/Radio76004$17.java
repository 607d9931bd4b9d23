/*
 * Runnable that opens the info dialog with only the item's title and URI: it closes dialog 3,
 * clears the info task and pending item, blanks the other fields and resets the scroll before
 * showDialog(2).
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76004$17 implements Runnable {
	final Radio76004 radio;
	final AudioItem item;

	Radio76004$17(Radio76004 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);

		this.radio.infoTask = null;

		this.radio.pendingItem = null;

		this.radio.infoTitle = this.item.title;
		this.radio.infoArtist = "";
		this.radio.infoAlbum = "";
		this.radio.infoYear = "";
		this.radio.infoComment = "";
		this.radio.infoUrl = this.item.uri;

		this.radio.trackInfoScrollY = 0;
		this.radio.showingInfo = true;
		this.radio.showDialog(2);
	}
}
