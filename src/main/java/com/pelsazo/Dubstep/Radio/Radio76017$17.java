/*
 * Shows the track-info dialog with only the item's title and description: it removes dialog 3,
 * clears the loader and the pending item, empties the other fields, resets scrolling and opens
 * dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76017$17 implements Runnable {
	final/* synthetic */Radio76017 outer;

	final/* synthetic */AudioItem item;

	Radio76017$17(final Radio76017 foo, final AudioItem bar)
	{
		outer = foo;
		item = bar;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoLoader = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
