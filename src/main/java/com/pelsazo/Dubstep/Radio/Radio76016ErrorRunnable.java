/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio76016ErrorRunnable implements Runnable {
    final Radio76016 radio;

    Radio76016ErrorRunnable(Radio76016 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
