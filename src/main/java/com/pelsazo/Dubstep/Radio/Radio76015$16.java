/*
 * Fills the outer Radio76015's track-info fields for one item from a TrackInfo result, then
 * replaces dialog 3 with dialog 2 to show them.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76015$16 implements TrackInfoCallback {
	final Radio76015 outer;
	final AudioItem item;
	
	Radio76015$16(Radio76015 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
			
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshNowPlaying();
		outer.showDialog(2);
	}

}
