/*
 * Fills the track-info fields of Radio76000 for one AudioItem once a lookup returns, then closes
 * dialog 3 and shows dialog 2. Title and description always come from the item, while artist,
 * album and year come from trackInfo.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoListener implements TrackInfoCallback
{
	final Radio76000 radio;
	final AudioItem item;

	TrackInfoListener(final Radio76000 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);

		Radio76000.access$5200(radio);

		radio.trackInfoTitle = item.title;
		if (trackInfo == null)
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		else
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription =
			item.description;
		// Runs after every field is set and before showingTrackInfo is raised and dialog 2 shown.
		Radio76000.access$5000(radio);

		radio.showingTrackInfo = true;

		Radio76000.access$5400(radio);
		radio.showDialog(2);
	}
}
