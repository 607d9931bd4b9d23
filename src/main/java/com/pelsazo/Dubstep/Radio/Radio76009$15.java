/*
 * Metadata callback for one audio item: on success it passes the item and its metadata to the
 * outer Radio76009; on error it stores the returned HTML in lastBadHtml for codes -3 and -1 only,
 * and ignores any other code.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76009$15 implements MetadataLoader.LoadCallback {
   final AudioItem item;

   final Radio76009 outer;

   Radio76009$15(final Radio76009 radio, AudioItem audioItem) {
      super();
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onLoaded(TrackMetadata metadata) {
      this.outer.onGetMetadata(this.item, metadata);
   }

   @Override
   public final void onError(String html, int statusCode) {
      switch (statusCode) {
      case -3: 
      case -1:
         this.outer.lastBadHtml = html;
         return;
      default: 
         return;
      }
   }
}
