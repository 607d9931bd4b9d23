/*
 * Closes dialog 3 and shows a long toast; unlike the two callbacks above, it leaves pendingTask
 * and pendingItem unchanged.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Radio76013 radio;

    TrackInfoFailedRunnable(final Radio76013 radio) {

        this.radio = radio;
    }

    @Override
    public final void run() {

        this.radio.removeDialog(3);

        final Toast toast = Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
