/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio76009$18 implements Runnable {
   final Radio76009 outer;

   Radio76009$18(final Radio76009 radio) {
      super();
      this.outer = radio;
   }

   @Override
   public final void run() {
	   outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
