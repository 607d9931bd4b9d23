/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio85789$18 implements Runnable {
     
     Radio85789$18(Radio85789 parent) {
         this.radio = parent;
     }

     final Radio85789 radio;

     @Override
     public final void run() {
         radio.removeDialog(3);
         Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
 }
