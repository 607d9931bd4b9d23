package com.pelsazo.Dubstep.Radio;

final class ShowTrackInfoTask implements Runnable {
	private final Radio76023 owner;
	private final AudioItem item;
	
	ShowTrackInfoTask(final Radio76023 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
	    owner.cancelTrackInfoRequest();
		owner.refreshControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
