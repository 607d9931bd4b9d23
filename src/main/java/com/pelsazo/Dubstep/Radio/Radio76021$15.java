/*
 * Receives the result of a StreamInfoTask for one audio item: on success it shows the stream stats
 * through Radio76021.showTrackInfo, and on error it keeps the returned HTML in lastBadHtml for
 * status codes -3 and -1.
 */
package com.pelsazo.Dubstep.Radio;

    final class Radio76021$15 implements StreamInfoTask.ResultListener {
        final Radio76021 outer;
        final AudioItem item;

        Radio76021$15(Radio76021 radio, AudioItem audioItem) {
            outer = radio;
            item = audioItem;
        }

        @Override
        public final void onResult(StreamStats stats) {
            Radio76021.showTrackInfo(outer, item, stats);
        }

        @Override
        public final void onError(String html, int status_code) {
            // Both listed codes share the same assignment, and other codes are ignored.
            switch (status_code) {
                case -3:
                case -1:
                    outer.lastBadHtml = html;
            }
        }
    }
