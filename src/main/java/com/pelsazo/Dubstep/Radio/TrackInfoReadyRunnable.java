/*
 * Shows dialog 2 for an AudioItem with only its title and description, blanking artist, album,
 * year and the Shoutcast field after closing dialog 3. Unlike TrackInfoListener, it calls
 * access$5400 before filling the fields rather than after.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoReadyRunnable implements Runnable
{
	final Radio76000 radio;
	final AudioItem item;
	
	TrackInfoReadyRunnable(final Radio76000 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio76000.access$5200(radio);
    	Radio76000.access$5400(radio);

    	radio.trackInfoTitle = item.title;
    	// Blanked so values from an earlier track do not remain.
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription =
    		item.description;
    	Radio76000.access$5000(radio);

    	radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
