package com.pelsazo.Dubstep.Radio;

// Show the track info dialog without details on UI thread.
final class Radio76011$17 implements Runnable {
    final Radio76011 outer;
    final AudioItem item;

    Radio76011$17(final Radio76011 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dismiss progress dialog.
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        // Set track info.
        outer.trackInfoTitle = item.title;
        // No details are available on this path, so everything except the item's title and
        // description is blank.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        // No Shoutcast info.
        outer.trackInfoShoutcast = "";
        // Use description from item.
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog(2), matching the order used when details are present.
        outer.showingTrackInfo = true;
        // Show the track info dialog.
        outer.showDialog(2);
    }
}
