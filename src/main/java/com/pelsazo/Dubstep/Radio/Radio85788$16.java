/*
 * Handles the result of a track-info lookup for one item: it closes the progress dialog, clears
 * the pending task and item, and fills the activity's track-info fields. Artist, album and year
 * come from the result, or are empty strings when it is null, and the title and description come
 * from the item. It then opens the track-info dialog scrolled to the top.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio85788$16 implements TrackInfoCallback {
	final Radio85788 outer;
	final AudioItem item;

	Radio85788$16(Radio85788 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(R.id.dialog_get_track_info);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;

		if (trackInfo != null) {
			outer.trackInfoArtist = (trackInfo.artist);
			outer.trackInfoAlbum = (trackInfo.album);
			outer.trackInfoYear = (trackInfo.year);
		} else {
			outer.trackInfoArtist = ("");
			outer.trackInfoAlbum = ("");
			outer.trackInfoYear = ("");
		}

		outer.trackInfoShoutcast = ("");
		outer.trackInfoDescription = (item.description);
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = (true);
		outer.pendingItem = null;
		outer.showDialog(R.id.dialog_track_info);
	}
}
