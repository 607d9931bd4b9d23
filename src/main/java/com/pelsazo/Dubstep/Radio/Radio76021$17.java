/*
 * Runnable that shows track info for one audio item from only its title and description, with
 * artist, album, year and Shoutcast blank, and then shows dialog ID 2.
 */
package com.pelsazo.Dubstep.Radio;

    final class Radio76021$17 implements Runnable {
        final Radio76021 outer;
        final AudioItem item;

        Radio76021$17(Radio76021 radio, AudioItem audioItem) {
            outer = radio;
            item = audioItem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Radio76021.resetTrackInfo(outer);
            // Unlike the TrackInfoCallback path, refreshDisplay runs here before the fields are
            // filled and before showingTrackInfo is set.
            Radio76021.refreshDisplay(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Radio76021.refreshTrackInfo(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
