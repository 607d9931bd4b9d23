/*
 * Callback that fills the outer activity's track-info fields for one audio item from the TrackInfo
 * it receives, refreshes the display, and shows dialog ID 2.
 */
package com.pelsazo.Dubstep.Radio;

    final class Radio76021$16 implements TrackInfoCallback {
        final Radio76021 outer;
        final AudioItem item;

        Radio76021$16(Radio76021 radio, AudioItem audioItem) {
            outer = radio;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);
            // Dialog ID 3 is removed and the fields are reset, so values from an earlier track do
            // not remain.
            Radio76021.resetTrackInfo(outer);
            outer.trackInfoTitle = item.title;

            // A null trackInfo blanks artist, album and year, while title and description always
            // come from the item.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }

            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Radio76021.refreshTrackInfo(outer);
            // This is set before refreshDisplay, so the refresh sees that track info is showing.
            outer.showingTrackInfo = true;
            Radio76021.refreshDisplay(outer);
            outer.showDialog(2);
        }
    }
