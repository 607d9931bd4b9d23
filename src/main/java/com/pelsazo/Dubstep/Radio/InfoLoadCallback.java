/*
 * Receives the result of a track-info lookup for one audio item and copies it into the owning
 * Radio202874 activity's track fields, then removes dialog 3 and shows dialog 2 with
 * showingTrackInfo set. The title and description always come from the item, while artist, album
 * and year come from the lookup.
 */
package com.pelsazo.Dubstep.Radio;

final class InfoLoadCallback
implements TrackInfoCallback {
    InfoLoadCallback(Radio202874 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoTaskRef = null;
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            Radio202874 activity = this.owner;
            String empty = "";
            activity.trackArtist = empty;
            Radio202874 activity2 = this.owner;
            activity2.trackAlbum = empty;
            Radio202874 activity3 = this.owner;
            activity3.trackYear = empty;
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }

    final Radio202874 owner;
    final AudioItem item;
}
