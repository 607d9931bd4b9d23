/*
 * Listens for one stream-info request about a captured AudioItem: a result is passed with that
 * item to Radio76012.access$3100, and an error response code of -3 or -1 stores the returned HTML
 * in lastBadHtml on the outer Radio76012.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76012$15 implements StreamInfoFetcher.Listener {
    final /* synthetic */ Radio76012 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Radio76012$15(Radio76012 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio76012.access$3100(this.this$0, this.val$audioItem, streamInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Any other response code is ignored and changes no state.
        switch(responseCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                break;
        }

    }
}
