/*
 * Opens dialog 2 for one audio item using only its title and description, after removing dialog 3.
 * It clears the artist, album, year and shoutcast fields and the pending item, so nothing from a
 * previous lookup is shown.
 */
package com.pelsazo.Dubstep.Radio;

final class ItemPlayRunnable
implements Runnable {
    ItemPlayRunnable(Radio202874 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.infoTaskRef = null;
        this.owner.pendingItem = null;
        this.owner.trackTitle = this.item.title;
        Radio202874 activity = this.owner;
        String empty = "";
        activity.trackArtist = empty;
        Radio202874 activity2 = this.owner;
        activity2.trackAlbum = empty;
        Radio202874 activity3 = this.owner;
        activity3.trackYear = empty;
        this.owner.trackShoutcast = empty;
        this.owner.trackDescription = this.item.description;
        // Resets the stored scroll offset so the previous item's position is not carried over.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Radio202874 owner;
    final AudioItem item;
}
