/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio81400 radio;

    TrackInfoErrorRunnable(Radio81400 radio2) {
        this.radio = radio2;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}// TrackInfoErrorRunnable
