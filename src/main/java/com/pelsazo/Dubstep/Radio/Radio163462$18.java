/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio163462$18 implements Runnable {
   final Radio163462 activity;

   Radio163462$18(Radio163462 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
