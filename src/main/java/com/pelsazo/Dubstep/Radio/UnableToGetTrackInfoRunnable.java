package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

/**
 * Runnable for reporting that the track info could not be retrieved.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio76018 radio;
    UnableToGetTrackInfoRunnable(Radio76018 radio) {
        super();
        this.radio = radio;
    }
    @Override
    public final void run() {
        // Dialog 3 is removed here as on the success paths, then the failure is shown as a long
        // toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
