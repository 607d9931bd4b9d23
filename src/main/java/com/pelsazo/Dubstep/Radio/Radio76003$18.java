/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio76003 radio;

    TrackInfoErrorRunnable(Radio76003 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
