package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

// Run report failure on UI thread.
final class Radio76011$18 implements Runnable {
    final Radio76011 outer;

    Radio76011$18(final Radio76011 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dismiss progress dialog.
        outer.removeDialog(3);
        // Show a toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
