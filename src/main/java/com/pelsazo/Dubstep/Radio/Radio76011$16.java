package com.pelsazo.Dubstep.Radio;

// Handle results from track info task.
final class Radio76011$16 implements TrackInfoCallback {
    final Radio76011 outer;
    final AudioItem item;

    Radio76011$16(final Radio76011 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    // Handle results from track info task.
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.pendingTask = null;
        // Set track info.
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so that values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // No Shoutcast info.
        outer.trackInfoShoutcast = "";
        // Use description from item.
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        // Show the track info dialog.
        outer.showDialog(2);
    }
}
