package com.pelsazo.Dubstep.Radio;

final class Radio85788$17 implements Runnable {
	final Radio85788 outer;
	final AudioItem item;

	Radio85788$17(Radio85788 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(R.id.dialog_get_track_info);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = (item.title);
		outer.trackInfoArtist = ("");
		outer.trackInfoAlbum = ("");
		outer.trackInfoYear = ("");
		outer.trackInfoShoutcast = ("");
		outer.trackInfoDescription = (item.description);
		// Runs after the fields are set, so the views pick up the blanks and the item's own text.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = (true);
		outer.showDialog(R.id.dialog_track_info);
	}
}
