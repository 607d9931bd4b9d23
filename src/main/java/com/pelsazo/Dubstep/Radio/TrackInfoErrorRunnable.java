/*
 * Removes dialog 3 from the owning activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
    TrackInfoErrorRunnable(Radio202874 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio202874 owner;
}
