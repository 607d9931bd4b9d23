package com.pelsazo.Dubstep.Radio;

/**
 * Shows station info with the item's name and description only, clearing every track field.
 */
final class ClearTrackInfoRunnable implements Runnable {

    final Radio76013 radio;
    final AudioItem item;

    ClearTrackInfoRunnable(final Radio76013 radio, final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        this.radio.removeDialog(3);
        this.radio.removeRadioDialog();
        // Dialog 3 and the radio dialog are removed before dialog 2 is shown.
        this.radio.resetDialogScroll();

        this.radio.stationInfoName = this.item.name;
        this.radio.stationInfoArtist = "";
        this.radio.stationInfoSong = "";
        this.radio.stationInfoAlbum = "";
        this.radio.stationInfoExtra = "";
        this.radio.stationInfoDescription = this.item.description;
        this.radio.updateStationInfo();
        this.radio.stationInfoShown = true;

        this.radio.showDialog(2);
    }
}
