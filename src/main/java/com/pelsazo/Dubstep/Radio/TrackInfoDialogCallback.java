/*
 * Receives track info for one audio item and copies it into the owner's track-info fields,
 * blanking them when the info is null. It then clears the pending task and item, removes dialog 3
 * and shows dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	private final Radio76023 owner;
	private final AudioItem item;
	
	TrackInfoDialogCallback(final Radio76023 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo theTrackInfo)	{
		owner.removeDialog(3);
	    owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// Without info, artist, album and year become empty, while the title and description still
		// come from the item.
		if (theTrackInfo != null) {
			owner.trackInfoArtist = theTrackInfo.artist;
			owner.trackInfoAlbum = theTrackInfo.album;
			owner.trackInfoYear = theTrackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
