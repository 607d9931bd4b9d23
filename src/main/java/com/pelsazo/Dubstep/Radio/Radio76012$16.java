/*
 * Fills the outer Radio76012's track-info fields once track info arrives, then shows the
 * track-info dialog. Title and description always come from the captured AudioItem, while artist,
 * album and year come from trackInfo, or are blank when it is null; the shoutcast field is always
 * cleared. Dialog 3 is removed first and dialog 2 is shown last, after the fields and
 * showingTrackInfo are set.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76012$16 implements TrackInfoListener {
    final /* synthetic */ Radio76012 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Radio76012$16(Radio76012 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio76012.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio76012.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio76012.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
