/*
 * Fills the radio's track-info fields once tag info arrives. It first removes dialog 3 and the
 * refresh progress and resets the state, then takes the title and description from the item and
 * the artist, album and year from the tags, using empty strings when no tags came back. Finally it
 * updates the views and shows dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76002$16 implements TrackInfoCallback {
	
	final Radio76002 radio;
	
	final AudioItem item;
	
	Radio76002$16 (Radio76002 r, AudioItem ai) {
		
		radio = r;
		item = ai;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo tagInfo) {
		
		radio.removeDialog(3);
		
		Radio76002.hideRefreshProgress(radio);

		Radio76002.resetTrackInfoState(radio);

		radio.trackInfoTitle = item.title;

		if (null != tagInfo) {

			radio.trackInfoArtist = tagInfo.artist;

			radio.trackInfoAlbum = tagInfo.album;

			radio.trackInfoYear = tagInfo.year;
		}
		else {

			radio.trackInfoArtist = "";

			radio.trackInfoAlbum = "";

			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		Radio76002.applyTrackInfoToViews(radio);
		
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
