/*
 * Removes dialog 3 from the radio and shows the unable_to_get_track_info string as a long toast
 * (duration 1).
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio76022 radio;

    TrackInfoErrorRunnable(Radio76022 radio76022)
    {
        radio = radio76022;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
