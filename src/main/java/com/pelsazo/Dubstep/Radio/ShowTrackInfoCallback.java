/*
 * Handles a track-info lookup result for one item. It fills the Radio163464 track-info fields,
 * using the item's title and description and empty strings where the result is null, then
 * redisplays the info and swaps dialog 3 for dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class ShowTrackInfoCallback implements TrackInfoCallback
{
	final Radio163464 radio;
	final AudioItem item;
	
	ShowTrackInfoCallback(Radio163464 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		final Radio163464 local = radio;
		local.removeDialog(3);
		local.hideTrackInfo();
		local.trackInfoTitle = item.title;
		// A null result still shows the panel, with empty artist, album and year.
		if (trackInfo != null)
		{
			local.trackInfoArtist = trackInfo.artist;
			local.trackInfoAlbum = trackInfo.album;
			local.trackInfoYear = trackInfo.year;
		}
		else
		{
			local.trackInfoArtist = "";
			local.trackInfoAlbum = "";
			local.trackInfoYear = "";
		}
		local.trackInfoShoutcast = "";
		local.trackInfoDescription = item.description;
		// Refreshes after all fields are set and before the panel is shown.
		local.refreshTrackInfo();
		local.showingTrackInfo = true;
		local.showTrackInfo();
		local.showDialog(2);
	}
}
