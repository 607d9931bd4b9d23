/*
 * Callback for one item's stream-info request: a result is shown through the activity's
 * showTrackInfo, and error codes -3 and -1 store the returned HTML in lastBadHtml.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio163462$15 implements StreamInfoTask.LoadCallback {
   final Radio163462 activity;
   final AudioItem item;

   Radio163462$15(Radio163462 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      this.activity.showTrackInfo(this.item, streamInfo);
   }

   @Override
   public final void onError(String html, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastBadHtml = html;
      }

   }
}
