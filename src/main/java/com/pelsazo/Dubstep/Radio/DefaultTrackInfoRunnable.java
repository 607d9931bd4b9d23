/*
 * Runnable that shows an item's basic track info on the radio activity: it removes dialog 3,
 * clears the pending task and item, copies the item's title and description, resets the scroll
 * position and opens dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

 final 
class DefaultTrackInfoRunnable implements Runnable {
	final Radio76020 radio;
	final AudioItem item;
	
	DefaultTrackInfoRunnable(Radio76020 parentActivity, AudioItem currentItem) {
		this.radio = parentActivity;
		this.item = currentItem;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.pendingTask = null;
		this.radio.pendingItem = null;
		this.radio.trackInfoTitle = this.item.title;
		// Fields the item cannot supply are blanked so nothing from a previous track stays in
		// them.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;

		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
