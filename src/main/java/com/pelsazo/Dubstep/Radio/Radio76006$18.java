package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Radio76006$18 implements Runnable {

    final /* synthetic */ Radio76006 radio;

    Radio76006$18(final Radio76006 s) {
        radio = s;
    }

    @Override
    public final void run() {

        // Dialog 3 is also removed on failure, as on the success paths, before the long toast is
        // shown.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }

}
