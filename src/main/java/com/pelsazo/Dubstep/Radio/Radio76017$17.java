package com.pelsazo.Dubstep.Radio;

/**
 * Shows the same dialog as a successful track info load, with artist, album and year left blank.
 */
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
		Radio76017.access$5200(outer);
		Radio76017.access$5400(outer);
		// Title and description always come from the item itself.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio76017.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
