/*
 * Shows the track-info dialog for the captured AudioItem with only its title and description,
 * clearing artist, album, year and shoutcast. Unlike the Radio76012$16 listener, it calls
 * access$5400 before the fields are filled rather than after, then replaces dialog 3 with dialog
 * 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76012$17 implements Runnable {
    final /* synthetic */ Radio76012 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Radio76012$17(Radio76012 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio76012.access$5200(this.this$0);
        Radio76012.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio76012.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
