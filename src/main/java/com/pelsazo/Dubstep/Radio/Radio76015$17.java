/*
 * Dismisses dialog 3 and opens dialog 2 showing only the item's title and description.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76015$17 implements Runnable {
	final Radio76015 outer;
	final AudioItem item;
	
	Radio76015$17(Radio76015 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Unlike the TrackInfoCallback path, the now-playing refresh here runs before the fields
		// are set.
		outer.refreshNowPlaying();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
