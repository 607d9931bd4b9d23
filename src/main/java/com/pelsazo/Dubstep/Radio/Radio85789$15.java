/*
 * Load callback for one AudioItem: on success it hands the TrackInfo2 to the activity, and on
 * error codes -3 or -1 it keeps the response body in lastBadHtml.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio85789$15 implements TrackInfo2Loader.LoadCallback {
     
     Radio85789$15(
	 	Radio85789 parent, AudioItem item) {
         this.radio = parent;
         this.item = item;
     }

     final Radio85789 radio;
     final AudioItem item;

     @Override
     public final void onTrackInfoLoaded(TrackInfo2 ti) {
         radio.showTrackInfoForNonPendingItem(item, ti);
     }

     @Override
     public final void onLoadError(String responseBody, int statusCode) {
		
 		// Any other status code is ignored.
 		switch (statusCode) {
 		case -3:
 			radio.lastBadHtml = responseBody;
 			break;
 		case -1:
 			radio.lastBadHtml = responseBody;
 			break;
 		}
 		
     }
 }
