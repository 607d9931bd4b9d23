/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast on the outer
 * Radio76012.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio76012$18 implements Runnable {
    final /* synthetic */ Radio76012 this$0;

    Radio76012$18(Radio76012 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
