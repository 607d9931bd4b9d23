/*
 * Shows an item's track info when no lookup data is available. Artist, album, year and shoutcast
 * are cleared, the item's title and description are used, and dialog 3 is swapped for dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio163464 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio163464 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		final Radio163464 local = radio;
		local.removeDialog(3);
		local.hideTrackInfo();
		// Here the panel is shown before the fields are filled, and refreshTrackInfo updates it
		// afterwards.
		local.showTrackInfo();
		local.trackInfoTitle = item.title;
		local.trackInfoArtist = "";
		local.trackInfoAlbum = "";
		local.trackInfoYear = "";
		local.trackInfoShoutcast = "";
		local.trackInfoDescription = item.description;
		local.refreshTrackInfo();
		local.showingTrackInfo = true;
		local.showDialog(2);
	}
}
