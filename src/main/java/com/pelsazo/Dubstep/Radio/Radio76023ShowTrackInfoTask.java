/*
 * Runnable that opens the track-info dialog for one item without any stream stats. It closes
 * progress dialog 3, drops the owner's pending lookup, copies the item's title and description
 * into the owner's fields, blanks artist, album, year and stats, resets the scroll and shows
 * dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76023ShowTrackInfoTask implements Runnable {
	private final Radio76023 owner;
	private final AudioItem item;
	
	Radio76023ShowTrackInfoTask(final Radio76023 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
	    owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
