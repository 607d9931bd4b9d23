/*
 * Shows track info for an item when no tag data is available. It follows the same order as the
 * tag-info callback, but leaves artist, album, year and shoutcast empty and takes only the title
 * and description from the item.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76002$17 implements Runnable {

	final Radio76002 radio;
	
	final AudioItem item;
	
	Radio76002$17 (Radio76002 r, AudioItem ai) {
		
		radio = r;
		item = ai;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);

		Radio76002.hideRefreshProgress(radio);

		Radio76002.resetTrackInfoState(radio);

		radio.trackInfoTitle = item.title;

		radio.trackInfoArtist = "";

		radio.trackInfoAlbum = "";

		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		Radio76002.applyTrackInfoToViews(radio);
		
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
