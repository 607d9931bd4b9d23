package com.pelsazo.Dubstep.Radio;

final class Radio76004$17 implements Runnable {
	final Radio76004 radio;
	final AudioItem item;

	Radio76004$17(Radio76004 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback when no track info is available: only the item's title and url are shown.
		this.radio.removeDialog(3);

		Radio76004.access$5200(this.radio);

		Radio76004.access$5400(this.radio);

		this.radio.infoTitle = this.item.title;
		this.radio.infoArtist = "";
		this.radio.infoAlbum = "";
		this.radio.infoYear = "";
		this.radio.infoComment = "";
		this.radio.infoUrl = this.item.url;

		Radio76004.access$5000(this.radio);
		this.radio.showingInfo = true;
		this.radio.showDialog(2);
	}
}
