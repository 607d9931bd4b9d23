/*
 * Handles a track-info result for the captured item: it closes dialog 3, clears the loader and the
 * pending item, fills the outer track-info fields, resets scrolling and opens dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76017$16 implements TrackInfoCallback {
	final/* synthetic */Radio76017 outer;

	final/* synthetic */AudioItem item;

	Radio76017$16(final Radio76017 foo, final AudioItem bar)
	{
		outer = foo;
		item = bar;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.trackInfoLoader = null;
		outer.trackInfoTitle = item.title;

		// A null result blanks artist, album and year, while title and description still come from
		// the item.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
