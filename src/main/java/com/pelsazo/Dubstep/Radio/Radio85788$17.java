/*
 * Shows the track-info dialog for an item without looked-up details. It closes the progress
 * dialog, clears the pending task and item, empties the artist, album, year and shoutcast fields,
 * and takes the title and description from the item with the scroll reset.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio85788$17 implements Runnable {
	final Radio85788 outer;
	final AudioItem item;

	Radio85788$17(Radio85788 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(R.id.dialog_get_track_info);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = (item.title);
		outer.trackInfoArtist = ("");
		outer.trackInfoAlbum = ("");
		outer.trackInfoYear = ("");
		outer.trackInfoShoutcast = ("");
		outer.trackInfoDescription = (item.description);
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = (true);
		outer.showDialog(R.id.dialog_track_info);
	}
}
